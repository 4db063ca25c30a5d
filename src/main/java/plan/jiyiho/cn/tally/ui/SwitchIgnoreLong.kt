/*
 * Provides a Long callback that discards its argument; it is private, so it can be used only
 * within this file.
 */
package plan.jiyiho.cn.tally.ui

private object SwitchIgnoreLong : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
