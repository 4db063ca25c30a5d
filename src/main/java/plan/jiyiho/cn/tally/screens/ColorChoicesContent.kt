/*
 * Shows settingsColorChoices in 30.dp flow cells. The swatch equal to current.color is marked
 * selected.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

// Grid of color swatches; tapping one sets it as the draft's color.
internal class ColorChoicesContent(
    private val current: CategoryDraft,
    private val draftState: MutableState<CategoryDraft>,
) {
    @Composable
    operator fun invoke() {
        var draft by draftState
        // A tap copies current with the new hex, so all other fields come from current.
        SettingsFlowCells(settingsColorChoices, 30.dp) { hex ->
            SettingsSwatch(hex, current.color == hex) { draft = current.copy(color = hex) }
        }
    }
}
