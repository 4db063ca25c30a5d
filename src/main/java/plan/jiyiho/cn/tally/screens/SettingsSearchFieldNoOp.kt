/*
 * Zero-argument callback whose invocation does nothing, reusable as a single shared instance.
 */
package plan.jiyiho.cn.tally.screens

internal object SettingsSearchFieldNoOp : () -> Unit {
    override fun invoke() {}
}
