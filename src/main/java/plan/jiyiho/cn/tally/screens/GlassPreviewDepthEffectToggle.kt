/*
 * Writes a switch's new state into the shared GlassMode.depthEffect flag.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewDepthEffectToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        GlassMode.depthEffect = value
    }
}
