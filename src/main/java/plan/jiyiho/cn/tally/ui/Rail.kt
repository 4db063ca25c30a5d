/*
 * Draws a fixed-width vertical navigation rail in which a raised, rounded background slides and
 * resizes to sit behind the selected tab. After layout, each tab records its own top and height in
 * two state maps keyed by tab index. The background reads the entry for the current index and
 * animates toward it, so it follows the selection once that tab has been measured. Taps report the
 * tab index through onSelect. Tabs with the receipt or chart icon also publish their root-relative
 * bounds to TourTargets.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// Vertical navigation rail: a pill slides behind the selected item and the
// brand mark sits above the tabs.
@Composable
fun NavRail(
    tabs: List<Pair<String, String>>,
    current: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = S
    val reduce = rememberReducedMotion()
    val density = LocalDensity.current
    // These maps are filled only from onGloballyPositioned, so they are empty on the first frame;
    // until then the fallbacks 0.dp and Layout.railItemHeight are used.
    val tops = remember { mutableStateMapOf<Int, Dp>() }
    val heights = remember { mutableStateMapOf<Int, Dp>() }
    // Position and height share one spec so the pill moves and resizes together; a duration of 0
    // under reduced motion makes it jump straight to the new tab.
    val thumbSpec = tween<Dp>(if (reduce) 0 else 420, easing = Ease.springMorph)
    val thumbY by animateDpAsState(tops[current] ?: 0.dp, thumbSpec)
    val thumbH by animateDpAsState(heights[current] ?: Layout.railItemHeight, thumbSpec)

    Box(
        modifier = modifier
            .width(Layout.railWidth)
            .fillMaxHeight()
            .background(scheme.paper)
            .drawBehind {
                // This runs before the insets and padding in the chain, so the divider spans the
                // rail's full height along its right edge.
                drawLine(scheme.divider, Offset(size.width - 1f, 0f), Offset(size.width - 1f, size.height), 1.dp.toPx())
            }
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(vertical = Space.s2, horizontal = Space.s2),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tab tops are measured inside the Column below, where the brand mark and spacer come
        // first, so a measured tab has a top above zero. A zero top means the current tab has not
        // been measured yet, and the pill stays hidden rather than flashing at the rail's top
        // edge.
        if ((tops[current] ?: 0.dp) > 0.dp) {
            // The Column starts at the same padded origin as this Box, so the measured top can be
            // used directly as the pill's y offset.
            Box(
                Modifier.offset { IntOffset(0, thumbY.roundToPx()) }
                    .fillMaxWidth().height(thumbH)
                    .shadow(5.dp, RoundedCornerShape(Radius.tab), ambientColor = scheme.tabShadow, spotColor = scheme.tabShadow)
                    .clip(RoundedCornerShape(Radius.tab))
                    .background(scheme.surface)
            )
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.s1), horizontalAlignment = Alignment.CenterHorizontally) {
            BrandMark(26.dp)
            Spacer(Modifier.height(Space.s2))
            // Each pair is destructured as label then icon name; the list position is the index
            // passed to onSelect and used as the map key.
            tabs.forEachIndexed { index, (label, icon) ->
                val selected = index == current
                // A slight emphasis on the active item, held at 1:1 when Reduce Motion is on.
                val scale by animateFloatAsState(
                    if (selected && !reduce) 1.06f else 1f, tween(260, easing = Ease.outBack),
                )
                Column(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned {
                            val top = with(density) { it.positionInParent().y.toDp() }
                            val height = with(density) { it.size.height.toDp() }
                            // Writing only on change avoids state writes, and the resulting
                            // recompositions, on layout passes where nothing moved.
                            if (tops[index] != top) tops[index] = top
                            if (heights[index] != height) heights[index] = height
                            // These bounds are in root coordinates, unlike the parent-relative top
                            // recorded above.
                            if (icon == "receipt") TourTargets.transactions = it.boundsInRoot()
                            else if (icon == "chart") TourTargets.analytics = it.boundsInRoot()
                        }
                        .height(Layout.railItemHeight)
                        .tickOnPress(!selected)
                        .pressable(onClick = { onSelect(index) }),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The scale animation applies to the icon only; the icon and the label share
                    // one tint chosen by selection.
                    TallyIcon(icon, if (selected) scheme.violet else scheme.inkTertiary, Modifier.scale(scale), size = 22.dp)
                Spacer(Modifier.height(Layout.tabIconLabelGap))
                    NavLabel(label, if (selected) scheme.violet else scheme.inkTertiary, Type.sm)
                }
            }
        }
    }
}
