/*
 * Click callback that passes the fixed kind "transfer" to onStart.
 */
package plan.jiyiho.cn.tally.screens

internal class QuickCardTransferStart(
    private val onStart: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStart("transfer")
    }
}
