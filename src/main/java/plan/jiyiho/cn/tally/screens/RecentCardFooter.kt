/*
 * Footer link that switches the navigator to the transactions tab.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

/** Link to the full transactions tab. */
internal class RecentCardFooter(private val nav: Nav) : @Composable () -> Unit {
    /**
     * Usable wherever a composable lambda is expected.
     */
    @Composable
    override fun invoke() = GhostLink("查看全部") { nav.go(Nav.Tab.TRANSACTIONS) }
}
