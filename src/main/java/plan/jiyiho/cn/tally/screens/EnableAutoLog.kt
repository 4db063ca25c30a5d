/*
 * Callback that sets nav.autoLog to true; nothing here ever sets it back to false.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class EnableAutoLog(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.autoLog = true
    }
}
