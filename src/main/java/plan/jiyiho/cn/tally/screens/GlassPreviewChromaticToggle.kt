/*
 * Writes a switch's new state into the shared GlassMode.chromatic flag.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewChromaticToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        GlassMode.chromatic = value
    }
}
