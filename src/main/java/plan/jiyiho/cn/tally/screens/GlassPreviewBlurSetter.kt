/*
 * Writes a new blur value into the shared GlassMode.blurDp setting.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewBlurSetter : (Float) -> Unit {
    override fun invoke(value: Float) {
        GlassMode.blurDp = value
    }
}
