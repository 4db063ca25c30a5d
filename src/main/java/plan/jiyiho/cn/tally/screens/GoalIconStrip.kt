/*
 * Shows GOAL_ICONS as a horizontally scrolling row and writes the tapped entry into the shared
 * icon state. Selection is recomputed on every recomposition by comparing each entry with
 * icon.value, so a value that is not in the list highlights no tile.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space

@Composable
internal fun GoalIconStrip(icon: MutableState<String>, scheme: Scheme) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
        items(GOAL_ICONS.size) { index ->
            val s = GOAL_ICONS[index]
            val selected = s == icon.value
            // The selected tile gets a 1.5 dp violet border and the others a 1 dp divider-coloured
            // border, in the same small-radius shape used for the clip. The click lambda is
            // remembered per state and icon, so it is not recreated on each recomposition.
            Box(
                Modifier
                    .clip(RoundedCornerShape(Radius.sm))
                    .border(
                        if (selected) 1.5.dp else 1.dp,
                        if (selected) scheme.violet else scheme.divider,
                        RoundedCornerShape(Radius.sm)
                    )
                    .pressable(remember(icon, s) { { icon.value = s } })
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart
            ) { IconTile(s, size = 34.dp) }
        }
    }
}
