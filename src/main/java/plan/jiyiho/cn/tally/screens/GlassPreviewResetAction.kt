/*
 * Action that passes control to GlassMode.reset each time it is invoked.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal object GlassPreviewResetAction : () -> Unit {
    override fun invoke() {
        GlassMode.reset()
    }
}
