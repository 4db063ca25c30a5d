/*
 * Draws one chip per ACCOUNT_PRESETS entry in a flow row. Tapping a chip fills the account name
 * and type from that preset and clears every field error.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.theme.Space

internal class AccountSheetPresetChips(
    private val presetLabels: List<String>,
    private val name: MutableState<String>,
    private val typeKey: MutableState<String>,
    private val errors: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        // presetLabels is read at the same index as ACCOUNT_PRESETS, so it needs at least as many
        // entries; a shorter list throws IndexOutOfBoundsException.
        ACCOUNT_PRESETS.forEachIndexed { index, preset ->
            Chip(
                presetLabels[index],
                // A preset is selected only when both its label and its type match
                name.value == presetLabels[index] && typeKey.value == preset.second,
                {
                    name.value = presetLabels[index]
                    typeKey.value = preset.second
                    // The whole error map is emptied, not single keys, because the preset replaces
                    // both name and type at once.
                    errors.value = emptyMap()
                },
                Modifier.padding(bottom = Space.s2),
            )
        }
    }
}
