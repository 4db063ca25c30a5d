/*
 * Composable content that lays out the swatches from settingsColorChoices in a flow of 30dp cells
 * and marks the one equal to the tag's current colour as active. Tapping a swatch puts a copy of
 * the tag with that colour into the shared form state, so the row held here is never changed.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.Tag

internal class TagColorRow(
    private val row: Tag,
    private val form: MutableState<Tag?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each click lambda is remembered by hex and row, so it is rebuilt only when the tag value
        // changes.
        SettingsFlowCells(
            items = settingsColorChoices,
            cell = 30.dp,
            content = { hex ->
                SettingsSwatch(
                    hex = hex,
                    active = row.color == hex,
                    onClick =
                        remember(hex, row) {
                            { form.value = row.copy(color = hex) }
                        },
                )
            },
        )
    }
}
