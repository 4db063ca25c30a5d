/*
 * Wraps an (Int) -> Unit callback and forwards each value to it unchanged.
 */
package plan.jiyiho.cn.tally.ui

internal class SelfSelectOpenMenuOnChange(
    private val onChange: (Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(value: Int) = onChange(value)
}
