/*
 * Renders an add button with a fixed label, a plus icon and a height of 41 dp. Clicking it starts
 * a new entry through the given Nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.Button

internal class AnEmptyCardButtonContent(
    private val nav: Nav
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Button(
            "\u8bb0\u4e00\u7b14",
            onClick = remember(nav) { AnStartEntryAction(nav) },
            height = 41.dp,
            icon = "plus",
        )
    }
}
