/*
 * Maps each index to itself as a named singleton function object.
 */
package plan.jiyiho.cn.tally.ui

internal object SheetIdentityFirst : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
