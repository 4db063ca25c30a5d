/*
 * Click callback that passes the fixed kind "income" to onStart.
 */
package plan.jiyiho.cn.tally.screens

internal class QuickCardIncomeStart(
    private val onStart: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStart("income")
    }
}
