/*
 * Click callback that sets nav.accountNew to true; calling it again leaves it true.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class GuideCardAccountNewAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.accountNew = true
    }
}
