/*
 * Callback that dismisses the current modal by setting nav.modal to null.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

private class ClearModal(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.modal = null
    }
}
