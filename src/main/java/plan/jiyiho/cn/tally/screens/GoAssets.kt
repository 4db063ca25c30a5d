/*
 * Callback that switches navigation to the ASSETS tab through nav.go.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class GoAssets(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.go(Nav.Tab.ASSETS)
    }
}
