/*
 * Renders a 40 dp button with a plus icon that calls open when pressed.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.tally.ui.Button

@Composable
internal fun NewGoalButton(open: () -> Unit) {
    Button("新建攒钱目标", open, height = 40.dp, icon = "plus")
}
