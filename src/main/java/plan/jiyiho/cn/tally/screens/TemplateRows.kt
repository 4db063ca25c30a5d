/*
 * Draws the pieces of the template plan view: a pill holding a count, and one row per PlanItem
 * with a colour dot, icon, name and status capsule. TemplateRow reads only depth, color, icon,
 * name, isNew and blockedReason, so how a row looks is decided entirely by planTemplate.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
internal fun TemplateCountChip(text: String) {
    val s = LocalScheme.current
    // Fixed 24dp height clipped to a circle gives a pill, whatever the text length.
    Box(
        Modifier
            .height(24.dp)
            .clip(CircleShape)
            .background(s.violetSoft)
            .padding(horizontal = Space.s2),
        contentAlignment = Alignment.Center,
    ) {
        // Violet on violetSoft is the same pair that TemplateRow's new-item capsule uses, so the
        // count and the per-row tags look alike.
        Text(text = text, color = s.violet, fontSize = Type.xs, fontWeight = FontWeight.W600)
    }
}

@Composable
internal fun TemplateRow(item: PlanItem, last: Boolean) {
    val s = LocalScheme.current
    Column {
        // Only depth 1 is indented. Depth 0 and any deeper level both sit flush, so nesting shows
        // just one level.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = if (item.depth == 1) Space.s4 else 0.dp)
                .padding(vertical = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // The 8dp dot shows the PlanItem colour, which for children is the lightened branch
            // colour in lowercase #rrggbb.
            Box(Modifier.size(8.dp).clip(CircleShape).background(settingsHexColor(item.color)))
            // The icon is the child's own or, when it has none, its branch's, as planTemplate
            // fills it.
            TallyIcon(item.icon, color = s.inkSecondary, size = 15.dp)
            // weight(1f) lets the name take the leftover width, keeping the status capsule pinned
            // at the row's end. Long names are cut to one line.
            Text(item.name, color = s.ink, fontSize = Type.sm, maxLines = 1, modifier = Modifier.weight(1f))
            // 状态胶囊：会高亮"新增"，已有的低调显示
            val isNew = item.isNew
            // A new item always shows the highlighted label, even if it has a blockedReason.
            // Otherwise blockedReason is shown, and the plain label is used only when it is null.
            val status = when {
                isNew -> "会新增"
                else -> item.blockedReason ?: "已有"
            }
            // Row measures unweighted children before weighted ones. This capsule therefore gets
            // its text width first, and a long blockedReason narrows the name first.
            Box(
                Modifier
                    .clip(RoundedCornerShape(Radius.xs))
                    .background(if (isNew) s.violetSoft else s.divider)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                Text(
                    status,
                    color = if (isNew) s.violet else s.inkTertiary,
                    fontSize = Type.xs,
                    fontWeight = if (isNew) FontWeight.W600 else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
        // The divider goes only between rows. The caller passes last = true for the final item so
        // the list has no trailing line.
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(s.divider))
    }
}
