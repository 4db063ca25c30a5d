/*
 * Click callback that passes the fixed kind "expense" to onStart.
 */
package plan.jiyiho.cn.tally.screens

internal class QuickCardExpenseStart(
    private val onStart: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStart("expense")
    }
}
