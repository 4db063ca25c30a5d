/*
 * Closes the auto batch sheet by clearing the pending batch, then switches to the assets tab.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class AutoBatchDismissAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.autoBatch = null
        nav.go(Nav.Tab.ASSETS)
    }
}
