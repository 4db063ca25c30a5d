/*
 * Passes a switch's new state to GlassMode.applyEnabled instead of setting a field.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewEnabledToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        GlassMode.applyEnabled(value)
    }
}
