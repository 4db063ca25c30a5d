package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.Tag

private class TagColorRow(
    private val row: Tag,
    private val form: MutableState<Tag?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SettingsFlowCells(
            choices = settingsColorChoices,
            cell = 30.dp,
            itemContent = { hex ->
                SettingsSwatch(
                    color = hex,
                    selected = row.color == hex,
                    onPick =
                        remember(hex, row) {
                            { form.value = row.copy(color = hex) }
                        },
                )
            },
        )
    }
}
