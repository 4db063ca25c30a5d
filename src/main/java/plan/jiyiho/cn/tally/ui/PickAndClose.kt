/*
 * Passes the chosen value to onPick and then closes, so onPick always runs before close.
 */
package plan.jiyiho.cn.tally.ui

internal class PickAndClose(
    private val onPick: (Int) -> Unit,
    private val close: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        onPick(value)
        close()
    }
}
