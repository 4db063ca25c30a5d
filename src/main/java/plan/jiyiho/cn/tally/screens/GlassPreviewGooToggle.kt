/*
 * Passes a switch's new state to GlassMode.applyGoo instead of setting a field.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewGooToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        GlassMode.applyGoo(value)
    }
}
