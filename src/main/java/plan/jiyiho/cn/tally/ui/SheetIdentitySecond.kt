/*
 * Returns the given index unchanged; a separate identity function object.
 */
package plan.jiyiho.cn.tally.ui

internal object SheetIdentitySecond : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
