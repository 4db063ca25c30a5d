/*
 * Holds a fixed option index, so each call runs onPick(index).
 */
package plan.jiyiho.cn.tally.ui

class OptionPickLambda(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPick(index)
    }
}
