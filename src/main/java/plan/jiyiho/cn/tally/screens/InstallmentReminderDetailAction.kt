/*
 * Sets nav.detail to the view's purchase when invoked, the same steps as
 * InstallmentDueDetailAction.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentPlanView

internal class InstallmentReminderDetailAction(
    private val nav: Nav,
    private val view: InstallmentPlanView,
) : () -> Unit {
    override fun invoke() {
        nav.detail = view.purchase
    }
}
