/*
 * Renders the body of a menu for choosing an AI mode: one row per AiMode entry in declaration
 * order, then a divider and a fixed note. Each row's position in AiMode.entries is the index
 * passed to menuRow, to menuRowBackground alongside highlight, and to pick, so a caller maps a
 * picked index back through AiMode.entries. The selected mode is found only by comparing each
 * entry with selected, and the composable keeps no state of its own.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.MenuGesture
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.menuRow
import plan.jiyiho.cn.tally.ui.menuRowBackground
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Menu content listing every [AiMode] with its hint; the selected mode is
 * highlighted and checked, followed by a divider and a disclaimer line.
 */
@Composable
fun AiModeMenuContent(
    gesture: MenuGesture,
    selected: AiMode,
    highlight: Int,
    pick: (Int) -> Unit,
) {
    val c = s
    // Row indices follow AiMode.entries order, so reordering the enum changes which index pick
    // receives; for example, tapping the third row calls pick(2).
    AiMode.entries.forEachIndexed { index, mode ->
        val isOn = mode == selected
        // The background is applied before the padding, so the highlight fills the whole row,
        // padding included.
        Row(
            Modifier
                .fillMaxWidth()
                .menuRow(gesture, index)
                .pressable(onClick = { pick(index) })
                .background(menuRowBackground(index, highlight, -1))
                .padding(horizontal = Space.s3, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // The text column takes all the width left beside the 16 dp trailing slot, so long
            // titles and hints are cut off by maxLines = 1 instead of pushing the check mark out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The selected title switches to violetDeep and W600 weight as a second cue beside
                // the check mark.
                Text(
                    text = mode.title,
                    color = if (isOn) c.violetDeep else c.ink,
                    fontSize = Type.body,
                    fontWeight = if (isOn) FontWeight.W600 else FontWeight.Normal,
                    lineHeight = Type.body * 1.3f,
                    maxLines = 1,
                )
                // Hint line, limited to a single line.
                Text(
                    text = mode.hint,
                    color = c.inkTertiary,
                    fontSize = Type.xs,
                    lineHeight = Type.xs * 1.4f,
                    maxLines = 1,
                )
            }
            // Unselected rows get an empty 16 dp box, so every text column has the same width and
            // the text does not shift when the selection changes.
            if (isOn) {
                TallyIcon("check", color = c.violet, size = 16.dp)
            } else {
                Box(Modifier.size(16.dp))
            }
        }
    }
    // The divider is 1 dp tall and inset by Space.s3 on both sides, and it is drawn once after all
    // rows rather than once per row.
    Box(Modifier.fillMaxWidth().padding(horizontal = Space.s3).height(1.dp).background(c.divider))
    // The note is not part of any row, so it has no index and can be neither picked nor
    // highlighted.
    Text(
        text = "实验性功能，结果可能出错。",
        color = c.inkTertiary,
        fontSize = Type.xs,
        lineHeight = Type.xs * 1.4f,
        modifier = Modifier.padding(horizontal = Space.s3, vertical = Space.s1 + 2.dp),
    )
}
