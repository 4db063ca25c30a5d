/*
 * Click callback that sets nav.detail to the purchase of the plan view it was built with.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentPlanView

internal class InstallmentDueDetailAction(
    private val nav: Nav,
    private val view: InstallmentPlanView,
) : () -> Unit {
    override fun invoke() {
        nav.detail = view.purchase
    }
}
