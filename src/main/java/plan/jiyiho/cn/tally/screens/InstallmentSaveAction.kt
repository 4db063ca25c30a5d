/*
 * Turns save into a no-argument callback that passes the captured principalMinor, onSave, plan and
 * error state unchanged on each call.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.InstallmentPlan

internal class InstallmentSaveAction(private val principalMinor: Long, private val onSave: (InstallmentPlan) -> Unit, private val plan: MutableState<InstallmentPlan?>, private val error: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        save(principalMinor, onSave, plan, error)
    }
}
