/*
 * Switch callback that passes the new glass on/off value to GlassMode.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

private object GlassToggleHandler : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        GlassMode.applyEnabled(enabled)
    }
}
