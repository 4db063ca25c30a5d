/*
 * Click callback that sends nav to the assets tab through nav.go(Nav.Tab.ASSETS).
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class AccountsCardAssetsAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.go(Nav.Tab.ASSETS)
    }
}
