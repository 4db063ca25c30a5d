/*
 * Ignores its argument and always returns -dx, e.g. dx 5 gives -5.
 */
package plan.jiyiho.cn.tally

private fun negatedDx(dx: Int): (Int) -> Int = { -dx }
