/*
 * Renders the same fixed-label, plus-icon, 41 dp add button as AnEmptyCardButtonContent.
 * AnEmptyMonthItem uses it for a current-month empty card.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.Button

internal class AnMonthAddButtonContent(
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
