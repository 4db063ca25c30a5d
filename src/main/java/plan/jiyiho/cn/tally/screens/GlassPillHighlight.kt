/*
 * Highlight factory for the glass pill that calls GlassMode.highlight on every call.
 */
package plan.jiyiho.cn.tally.screens

import com.kyant.backdrop.highlight.Highlight
import plan.jiyiho.cn.tally.ui.GlassMode

private object GlassPillHighlight : () -> Highlight {
    override fun invoke(): Highlight = GlassMode.highlight()
}
