/*
 * Callback that takes a Long and ignores it, doing nothing.
 */
package plan.jiyiho.cn.tally.screens

internal object CategoryDragNoOpLong1 : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
