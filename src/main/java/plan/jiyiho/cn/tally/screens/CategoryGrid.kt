/*
 * Draws category pickers. CategoryGrid lays categories out in fixed three-column rows of
 * icon-and-name cells, and SubChip draws a single pill-shaped toggle with an optional icon.
 * Neither keeps state: highlighting comes only from the ids or flag passed in, and taps are
 * reported back through callbacks. The caller must therefore update selectedId, activeTopId or
 * selected before the look changes.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * onPick receives only the tapped category's id; the grid never changes selectedId or activeTopId
 * itself. Cells share width through weight(1f), so each column takes a third of the row after the
 * two Space.s2 gaps.
 */
@Composable
internal fun CategoryGrid(
    categories: List<Category>,
    selectedId: String,
    activeTopId: String,
    onPick: (String) -> Unit,
) {
    val t = s
    // Rows of three, with the remainder in the last row. For example, 7 categories give rows of 3,
    // 3 and 1, and the spacer loop pads that last row with two empty slots. An empty list draws no
    // rows.
    categories.chunked(3).forEach { row ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = Space.s2),
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // A cell is highlighted when it matches either selectedId or activeTopId, so two cells
            // can show as active at once.
            row.forEach { c ->
                val active = c.id == selectedId || c.id == activeTopId
                // clip comes before background so the fill follows the rounded corners. The border
                // uses the same shape so outline and fill line up.
                Column(
                    Modifier
                        .weight(1f)
                        .pressable({ onPick(c.id) })
                        .height(60.dp)
                        .clip(RoundedCornerShape(Radius.sm))
                        .background(if (active) t.violet else t.surface)
                        .border(1.dp, if (active) t.violet else t.border, RoundedCornerShape(Radius.sm)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Icon and label switch to onAccent together with the violet fill, and use
                    // inkSecondary on the plain surface.
                    TallyIcon(
                        iconName(c.icon),
                        color = if (active) t.onAccent else t.inkSecondary,
                        size = 18.dp,
                    )
                    // A fixed 4dp gap separates icon and label, and the Column centres the pair
                    // vertically inside the 60dp cell.
                    Spacer(Modifier.height(4.dp))
                    // A name up to CATEGORY_NAME_MAX characters may not fit in a third of the row,
                    // so it is cut to one line with an ellipsis and inset by Space.s1 from the
                    // cell edges.
                    Text(c.name,
                        fontSize = Type.sm,
                        color = if (active) t.onAccent else t.inkSecondary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = Space.s1))
                }
            }
            // 末尾不足 3 列用占位补齐，保持宽度一致
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * The chip is pill-shaped. When unselected its fill is transparent, so only the border shows.
 */
@Composable
internal fun SubChip(
    label: String, selected: Boolean, icon: String? = null,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val t = s
    // The caller's modifier comes first, so any padding or weight it adds wraps outside the 34dp
    // height, circle clip and border.
    Row(
        modifier
            .pressable(onClick)
            .height(34.dp)
            .clip(CircleShape)
            .background(if (selected) t.violet else Color.Transparent)
            .border(1.dp, if (selected) t.violet else t.border, CircleShape)
            .padding(horizontal = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // When icon is null the icon slot is left out entirely, so the label sits alone in the
        // chip.
        if (icon != null) {
            // At 14dp this icon is smaller than the grid's 18dp, and its colour switches with the
            // label's.
            TallyIcon(
                iconName(icon),
                color = if (selected) t.onAccent else t.inkSecondary,
                size = 14.dp,
            )
        }
        // The label is held to one line, and unlike the grid labels no ellipsis is set.
        Text(label,
            color = if (selected) t.onAccent else t.inkSecondary,
            fontSize = Type.sm,
            maxLines = 1)
    }
}
