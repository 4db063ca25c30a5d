/*
 * Writes a new value into the shared GlassMode.refractionDp setting.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewRefractionSetter : (Float) -> Unit {
    override fun invoke(value: Float) {
        GlassMode.refractionDp = value
    }
}
