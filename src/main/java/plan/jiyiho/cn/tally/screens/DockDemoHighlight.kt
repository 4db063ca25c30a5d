/*
 * Highlight factory for the dock demo that calls GlassMode.highlight on every call.
 */
package plan.jiyiho.cn.tally.screens

import com.kyant.backdrop.highlight.Highlight
import plan.jiyiho.cn.tally.ui.GlassMode

private object DockDemoHighlight : () -> Highlight {
    override fun invoke(): Highlight = GlassMode.highlight()
}
