/*
 * Writes a new value into the shared GlassMode.refractionHeightDp setting.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewRefractionHeightSetter : (Float) -> Unit {
    override fun invoke(value: Float) {
        GlassMode.refractionHeightDp = value
    }
}
