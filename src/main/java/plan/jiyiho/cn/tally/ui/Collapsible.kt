/*
 * Renders a card whose body folds and unfolds under a header row, and remembers each card's fold
 * state across launches in the "tally_ui_state" SharedPreferences under "fold.<id>".
 * CollapsibleCard reads the stored state, builds the enter and exit transitions and passes a
 * toggle callback to FoldHead. That callback flips the state and writes it back. FoldHead
 * estimates how wide the header needs to be and picks a one-row or two-row layout from the space
 * BoxWithConstraints reports. A stored value always overrides defaultExpanded.
 */
package plan.jiyiho.cn.tally.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 可收纳卡片 -- "可收纳"区块原语。
 *
 * 契约摘要:
 *  - 折叠键 "fold.<id>" 存 tally_ui_state SharedPreferences; 首屏按 defaultExpanded。
 *  - 展开/收起动画 expand 260ms easing Ease.outQuart; reduced-motion 降级淡入淡出。
 *  - 收起态保留标题行; 收起态额外内容由调用方经 collapsedHint 决定是否渲染。
 *  - 标题行内置 press 反馈 (pressRow)。
 */

private const val UI_PREFS = "tally_ui_state"

private const val FOLD_KEY_PREFIX = "fold."

/**
 * 可折叠卡片: 标题行 + 展开内容。
 *
 * @param id              持久化键后缀; 最终键名 "fold.<id>"。
 * @param title           标题行文本。
 * @param modifier        卡片修饰符。
 * @param trailingWidth   标题行 trailing 内容的预期宽度; 用于窄屏自适应判定
 *                        -- 宽度不足时 trailing 换行到标题下方, 调用方无需感知。
 * @param defaultExpanded 无记录时首屏默认展开态。
 * @param collapsedHint   收起态要显示的内容; null 表示不显示。
 * @param trailing        标题行的附加内容 (编辑按钮 / 次数 chip 等)。
 * @param content         展开态内容。
 */
@Composable
fun CollapsibleCard(
    id: String,
    title: String,
    modifier: Modifier = Modifier,
    trailingWidth: Dp = 0.dp,
    defaultExpanded: Boolean = true,
    collapsedHint: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // The preferences handle is remembered per Context, so recomposition does not look it up
    // again.
    val prefs = remember(ctx) { ctx.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE) }
    val key = FOLD_KEY_PREFIX + id
    // Keying remember on the full key means a card given a new id reads that id's stored value
    // instead of keeping the old state. defaultExpanded is used only when nothing is stored yet.
    var expanded by remember(key) { mutableStateOf(prefs.getBoolean(key, defaultExpanded)) }
    val reduced = rememberReducedMotion()

    // Under reduced motion, the height change is dropped and only a 180ms fade remains. The full
    // transition pairs a 260ms vertical resize with the same shorter fade.
    val enter = if (reduced) {
        fadeIn(tween(180))
    } else {
        expandVertically(tween(260, easing = Ease.outQuart)) +
            fadeIn(tween(180))
    }
    val exit = if (reduced) {
        fadeOut(tween(180))
    } else {
        shrinkVertically(tween(260, easing = Ease.outQuart)) +
            fadeOut(tween(180))
    }

    // The new value goes into the state before it is persisted, so the UI responds at once.
    // apply() writes asynchronously, which keeps the click handler off disk I/O.
    val toggle = {
        val next = !expanded
        expanded = next
        prefs.edit().putBoolean(key, next).apply()
    }

    Card(modifier = modifier, radius = Radius.xl) {
        Column {
            FoldHead(
                title = title,
                trailingWidth = trailingWidth,
                expanded = expanded,
                onToggle = toggle,
                trailing = trailing,
            )
            // Content is composed only while it is visible or animating out, so expensive content
            // costs nothing when the card is folded.
            AnimatedVisibility(visible = expanded, enter = enter, exit = exit) {
                content()
            }
            // The hint fades in whenever the body is hidden and out when it shows, so at most one
            // of the two is fully visible at a time. With a null hint, a folded card shows only
            // its header.
            if (collapsedHint != null) {
                AnimatedVisibility(
                    visible = !expanded,
                    enter = fadeIn(tween(180)),
                    exit = fadeOut(tween(180)),
                ) {
                    collapsedHint()
                }
            }
        }
    }
}

/**
 * 折叠卡片标题行。标题 + 可选操作按钮 + 折叠箭头。点击标题行切换折叠态。
 *
 * 窄屏自适应: 标题内在宽度 (title 字符数 * h2 字号 + trailingWidth + 箭头区)
 * 超过容器可用宽度时, 一切两行: 第一行 标题[weight1]+箭头, 第二行 trailing 在下方展开。
 * BoxWithConstraints 量容器。
 */
@Composable
private fun FoldHead(
    title: String,
    trailingWidth: Dp,
    expanded: Boolean,
    onToggle: () -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    val s = s
    val reduced = rememberReducedMotion()
    // The chevron turns from 0 to 180 degrees as the card opens. A zero duration under reduced
    // motion makes it snap instead of turning.
    val chevron by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(durationMillis = if (reduced) 0 else 260, easing = Ease.outQuart),
    )
    // One lambda serves both layouts, and only one layout is composed at a time, so the icon
    // appears once.
    val chevronIcon: @Composable () -> Unit = {
        TallyIcon(
            name = "chevron_down",
            color = s.inkTertiary,
            modifier = Modifier
                .rotate(chevron)
                .padding(start = Space.s2),
            size = 18.dp,
        )
    }

    // The clip comes before pressRow in the modifier chain, so press feedback drawn for the whole
    // header stays inside the rounded corners.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.sm))
            .pressRow(onClick = onToggle),
    ) {
        // 估算内在宽度: 标题字数 * h2 字号 + trailingWidth + 箭头区。<字号>按 sp 近似为 dp。
        val titleWidth = (I18n.translate(title).length * Type.h2.value).dp + trailingWidth + 26.dp + Space.s2
        // In the example above, a container 180dp wide is narrower than 194dp, so the two-row
        // layout is chosen. At 200dp the single row is used.
        val narrow = maxWidth < titleWidth
        if (narrow) {
            // 窄屏两行: 标题 (弹性槽) + 箭头在第一行, trailing 在第二行换行展开。
            Column(
                modifier = Modifier.padding(vertical = Space.s1),
                verticalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title take the space left over and keeps the chevron at
                    // the right edge.
                    SectionTitle(text = title, modifier = Modifier.weight(1f))
                    chevronIcon()
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // On its own row, trailing content can use the full width instead of squeezing
                    // the title.
                    trailing()
                }
            }
        } else {
            // 宽屏单行 (默认): 标题弹性 (weight1 挤压), trailing + 箭头并排。
            Row(
                modifier = Modifier.padding(vertical = Space.s1),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Here the title absorbs any shortfall, because trailing and chevron keep their
                // natural widths.
                SectionTitle(text = title, modifier = Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    trailing()
                }
                chevronIcon()
            }
        }
    }
}
