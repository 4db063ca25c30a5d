/*
 * A null value does nothing. A non-null value goes to onPick, and then close is called.
 */
package plan.jiyiho.cn.tally.ui

internal class PickOrCloseHandler(
    private val onPick: (Int) -> Unit,
    private val close: () -> Unit,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) {
        if (value != null) {
            onPick(value)
            close()
        }
    }
}
