/*
 * Builds the top control island and the update panel that drops below it. Update.state and the
 * actions list decide what shows. One spread animation drives the pill width through islandWidth,
 * the row arrangement, the shadow fade and the gap before the actions. The title hides when both
 * the chip and the actions are present. The pill draws glass through drawBackdrop when a
 * LocalGlassChrome is provided, and falls back to a solid bordered surface otherwise. Tapping the
 * chip toggles a local flag that shows the panel, which is placed using the pill's measured
 * height.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.Shadow
import plan.jiyiho.cn.tally.data.Update
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Top control island: the brand mark and title, an update chip that opens an update panel
 * below the island, and the screen's action buttons. The island has a fixed height and only
 * its width changes as the actions spread.
 */
@Composable
fun TopBar(
    modifier: Modifier = Modifier,
    actions: List<TopBarAction> = emptyList(),
    grow: Boolean = true,
) {
    // The qualified name points at the top-level scheme getter. A plain s on the right would refer
    // to the local being declared.
    val s = plan.jiyiho.cn.tally.ui.s
    // The surface draw lambda reads the scheme through this state, so drawing always uses the
    // scheme from the latest composition.
    val schemeState = rememberUpdatedState(s)
    // The chip, its colours, the escalation and the panel all come from this single read of
    // Update.state.
    val update = Update.state
    // Only the AVAILABLE phase shows the chip and lets the panel compose.
    val updateAvailable = update.phase == Update.Phase.AVAILABLE
    // A forced update or a repeatedly postponed one gets the stronger chip colours.
    val escalate = updateAvailable && (update.forced || update.nagCount >= 4)
    // Escalation swaps the violet pair for the expense pair. Example: nagCount 4 without a forced
    // update already escalates, and nagCount 3 does not.
    val chipBg = if (escalate) s.expenseBg else s.violetBg
    val chipFg = if (escalate) s.expense else s.violetDeep
    // An empty list both hides the action group and keeps the spread target at 0.
    val hasActions = actions.isNotEmpty()
    // Whether the update panel under the island is open; resets when availability changes.
    var updateExpanded by remember(updateAvailable) { mutableStateOf(false) }
    // With reduced motion, the expand, shrink, spread and rotation durations drop to 0, while the
    // 180ms fades keep their length.
    val reduceMotion = rememberReducedMotion()
    // The chevron turns 180 degrees to point up while the panel is open. Under reduced motion it
    // flips at once.
    val chevronRotation by animateFloatAsState(
        targetValue = if (updateExpanded) 180f else 0f,
        animationSpec = tween(if (reduceMotion) 0 else 260, easing = Ease.outQuart),
    )
    // Spreads only when there are actions and growth is allowed. This single value drives the pill
    // width, the arrangement, the action gap and the shadow fade.
    val actionSpread by animateFloatAsState(
        targetValue = if (hasActions && grow) 1f else 0f,
        animationSpec = tween(if (reduceMotion) 0 else 240, easing = Ease.outQuart),
        label = "topbarSpread",
    )
    // Handed to islandWidth as State, so the pill width is read at layout time from the latest
    // animated value.
    val actionSpreadState = rememberUpdatedState(actionSpread)
    // Values at or below 0.001 count as collapsed, so float residue from the animation does not
    // keep the spread layout on. The pill still counts as spread for the whole collapse animation.
    val pillSpread = actionSpreadState.value > 0.001f
    // The gap stays while the pill is still spread, so it does not snap to zero before the
    // collapse finishes.
    val actionsStart by animateDpAsState(
        targetValue = if (updateAvailable || hasActions || pillSpread) Space.s2 else 0.dp,
        animationSpec = tween(if (reduceMotion) 0 else 240, easing = Ease.outQuart),
        label = "topbarActionsPad",
    )
    // The title gives way when both the update chip and the actions are shown.
    val titleVisible = !hasActions || !updateAvailable
    // Written by onGloballyPositioned after layout, so the first composition sees IntSize.Zero and
    // menuTop leaves out the pill height. The write then recomposes with the real size, e.g. a
    // 96px pill at density 2 adds 48dp.
    val pillMeasured = remember { mutableStateOf(IntSize.Zero) }
    // Places the update panel below the measured pill height.
    val menuTop = Layout.dockBottomMargin +
        with(LocalDensity.current) { pillMeasured.value.height.toDp() } + Space.s2
    // When this is null, the solid fallback below is used instead of the glass path.
    val chrome = LocalGlassChrome.current
    val pillShape = RoundedCornerShape(Radius.dock)
    // The pill's shadow fades out as the actions spread.
    val shadowAlpha = (1f - actionSpreadState.value).coerceIn(0f, 1f)

    // The glass path samples chrome.backdrop through the pill shape with vibrancy and a light 4dp
    // blur, and adds the default highlight.
    val pillModifier = if (chrome != null) {
        // The shadow lambda uses shadowAlpha from this composition, and at or below 0.001 it draws
        // the default shadow fully transparent instead of GlassMode's tinted one. The plate is
        // drawn as dark when the ink's luminance is above 0.5, meaning light ink on a dark scheme.
        Modifier.drawBackdrop(
            backdrop = chrome.backdrop,
            shape = { pillShape },
            effects = {
                vibrancy()
                blur(4.dp.toPx())
            },
            highlight = { Highlight.Default },
            shadow = {
                if (shadowAlpha <= 0.001f) Shadow.Default.copy(alpha = 0f)
                else GlassMode.shadow(s.tabShadow).copy(alpha = shadowAlpha)
            },
            onDrawSurface = {
                val ss = schemeState.value
                drawGlassPlate(
                    cornerRadius = CornerRadius(Radius.dock.toPx()),
                    surface = ss.surface,
                    ink = ss.ink,
                    surfaceAlpha = GlassMode.surfaceAlpha,
                    dark = ss.ink.luminance() > 0.5f,
                )
            },
        )
    } else {
        // Without a glass backdrop this fallback is used. Elevation follows the same fade as the
        // glass shadow: 8.dp at rest, 4.dp at half spread and 0.dp when fully spread.
        Modifier
            .shadow(
                elevation = (shadowAlpha * 8f).dp,
                shape = pillShape,
                ambientColor = s.tabShadow,
                spotColor = s.tabShadow,
            )
            .clip(pillShape)
            .background(SolidColor(s.glass.copy(alpha = 1f)))
            .border(1.dp, SolidColor(s.glassBorder), pillShape)
    }
    // Fixed height; islandWidth animates the pill's width with the spread.
    val iconPill = Modifier
        .onGloballyPositioned { pillMeasured.value = it.size }
        .then(pillModifier)
        .clip(pillShape)
        .height(Layout.topBarHeight)
        .islandWidth(actionSpreadState)
        .padding(horizontal = Space.s4, vertical = 0.dp)

    // The Box lets the update panel declared later overlay the island row, with both anchored at
    // the top start.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The side and top margins match the panel's padding, so the island and the panel start at
        // the same x.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = Layout.dockSideMargin,
                    top = Layout.dockBottomMargin,
                    end = Layout.dockSideMargin,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceBetween applies only while spread, pushing the brand group to the start and the
            // actions to the end of the widened pill. When collapsed, both are packed at the
            // start.
            Row(
                modifier = iconPill,
                horizontalArrangement = if (pillSpread) Arrangement.SpaceBetween else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The mark and title form one child, so SpaceBetween moves them together.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BrandMark(size = 26.dp)
                    // Only the width animates here.
                    AnimatedVisibility(
                        visible = titleVisible,
                        enter = fadeIn(androidx.compose.animation.core.tween(180)) +
                            expandHorizontally(
                                androidx.compose.animation.core.tween(
                                    if (reduceMotion) 0 else 260,
                                    easing = Ease.outQuart,
                                ),
                                Alignment.Start,
                            ),
                        exit = fadeOut(androidx.compose.animation.core.tween(180)) +
                            shrinkHorizontally(
                                androidx.compose.animation.core.tween(
                                    if (reduceMotion) 0 else 180,
                                    easing = Ease.outQuart,
                                ),
                                Alignment.Start,
                            ),
                    ) {
                        // The spacer is inside the animated content, so the gap after the mark
                        // goes away together with the title.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Spacer(Modifier.width(Space.s2))
                            Text(
                                text = "Tally · 点账",
                                color = s.ink,
                                fontSize = Type.h2,
                                fontWeight = FontWeight.W600,
                                letterSpacing = Type.trackingH2.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // The start padding follows actionsStart: Space.s2 while the chip, the actions or
                // the spread remain, and 0 only once all three are gone.
                Row(
                    modifier = Modifier.padding(start = actionsStart),
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip enters and leaves with update availability, and takes no width
                    // while hidden.
                    AnimatedVisibility(
                        visible = updateAvailable,
                        enter = expandHorizontally(
                            androidx.compose.animation.core.tween(
                                if (reduceMotion) 0 else 260,
                                easing = Ease.outQuart,
                            ),
                        ) + fadeIn(androidx.compose.animation.core.tween(180)),
                        exit = shrinkHorizontally(androidx.compose.animation.core.tween(if (reduceMotion) 0 else 180)) +
                            fadeOut(androidx.compose.animation.core.tween(180)),
                    ) {
                        // A tap toggles the panel flag, which also drives the chevron's rotation.
                        Row(
                            modifier = Modifier
                                .pressable(onClick = { updateExpanded = !updateExpanded })
                                .clip(RoundedCornerShape(Radius.tab))
                                .background(chipBg)
                                .padding(horizontal = Space.s2, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(6.dp).clip(CircleShape).background(chipFg))
                            Spacer(Modifier.width(5.dp))
                            Text(
                                text = "新版本 ${update.version}",
                                color = chipFg,
                                fontSize = Type.xs,
                                maxLines = 1,
                            )
                            TallyIcon(
                                name = "chevron_down",
                                color = chipFg,
                                modifier = Modifier
                                    .padding(start = 3.dp)
                                    .rotate(chevronRotation),
                                size = 12.dp,
                            )
                        }
                    }
                    // Both transitions are anchored at the end, so the buttons grow out of and
                    // shrink into the pill's trailing side.
                    AnimatedVisibility(
                        visible = hasActions,
                        enter = fadeIn(androidx.compose.animation.core.tween(if (reduceMotion) 0 else 240)) +
                            expandHorizontally(
                                androidx.compose.animation.core.tween(if (reduceMotion) 0 else 240, easing = Ease.outQuart),
                                Alignment.End,
                            ),
                        exit = fadeOut(androidx.compose.animation.core.tween(180)) +
                            shrinkHorizontally(
                                androidx.compose.animation.core.tween(if (reduceMotion) 0 else 180, easing = Ease.outQuart),
                                Alignment.End,
                            ),
                    ) {
                        // Buttons sit 2dp apart, tighter than the Space.s2 gap between the chip
                        // and the action group.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            for (action in actions) {
                                // Keying by label keeps each button's composition state with its
                                // action when the list changes order. Two actions with the same label
                                // share a key, so the label must be unique.
                                key(action.label) {
                                    TopActionButton(
                                        icon = action.icon,
                                        label = action.label,
                                        active = action.active,
                                        onClick = action.onClick,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The panel is only composed while an update is available. The expanded flag is remembered
        // per availability, so it restarts closed after availability changes.
        if (updateAvailable) {
            // This is declared after the row inside the same Box, so the panel overlays the
            // content below the island instead of pushing it down.
            AnimatedVisibility(
                visible = updateExpanded,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(
                        start = Layout.dockSideMargin,
                        top = menuTop,
                        end = Layout.dockSideMargin,
                    ),
                enter = expandVertically(androidx.compose.animation.core.tween(if (reduceMotion) 0 else 260, easing = Ease.outQuart)) +
                    fadeIn(androidx.compose.animation.core.tween(180)),
                exit = shrinkVertically(androidx.compose.animation.core.tween(if (reduceMotion) 0 else 180)) +
                    fadeOut(androidx.compose.animation.core.tween(180)),
            ) {
                // The panel is a solid card with a 16dp shadow, not glass, so it looks the same
                // with or without chrome.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 16.dp,
                            shape = RoundedCornerShape(Radius.tab),
                            ambientColor = s.tabShadow,
                            spotColor = s.tabShadow,
                        )
                        .clip(RoundedCornerShape(Radius.tab))
                        .background(s.surface)
                        .border(1.dp, s.border, RoundedCornerShape(Radius.tab))
                        .padding(horizontal = Space.s4, vertical = Space.s3),
                    verticalArrangement = Arrangement.spacedBy(Space.s2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "发现新版本 ${update.version}",
                        color = s.ink,
                        fontSize = Type.h2,
                        fontWeight = FontWeight.W600,
                    )
                    // Empty notes add no text and no extra spacing slot.
                    if (update.notes.isNotEmpty()) {
                        // Line height is 1.6 times the font size, e.g. a 14sp size gives 22.4sp.
                        Text(
                            text = update.notes,
                            color = s.inkSecondary,
                            fontSize = Type.sm,
                            lineHeight = (Type.sm.value * 1.6f).sp,
                        )
                    }

                    UpdateStatusText(update = update)
                    // Adds Space.s1 on top of the column's Space.s2 spacing before the buttons.
                    Spacer(Modifier.height(Space.s1))
                    // Read here in composition, because the click lambda below cannot read a
                    // CompositionLocal itself.
                    val ctx = LocalContext.current
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
                        // Both buttons share the 36.dp height so the row lines up.
                        UpdateActionButton(update = update, height = 36.dp)
                        // Dismisses the update and closes the panel.
                        Button("稍后", { Update.dismissNotice(ctx); updateExpanded = false }, tone = BtnTone.GHOST, height = 36.dp)
                    }
                    // Opening the browser link also closes the panel through onOpen.
                    BrowserDownloadLink(
                        update = update,
                        modifier = Modifier.fillMaxWidth(),
                        onOpen = { updateExpanded = false },
                    )
                }
            }
        }
    }
}
