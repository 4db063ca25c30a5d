/*
 * Binds one tab index so that calling it runs onSelect with that index.
 */
package plan.jiyiho.cn.tally.ui

class SelectTab(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}
