/*
 * Builds the menu body as a composable lambda that passes the current value and pick callback to
 * SelfSelectOptions, ignoring its third, no-argument callback.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal fun selfSelectMenuContent(
    gesture: MenuGesture,
    options: List<String>,
    index: Int,
): @Composable ColumnScope.(Int, (Int) -> Unit, () -> Unit) -> Unit = { value, pick, _ ->
    SelfSelectOptions(gesture, options, index, value, pick)
}
