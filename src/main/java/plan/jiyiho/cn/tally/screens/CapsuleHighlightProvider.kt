/*
 * Supplies the capsule highlight by calling GlassMode.highlight() each time it is invoked.
 */
package plan.jiyiho.cn.tally.screens

import com.kyant.backdrop.highlight.Highlight

import plan.jiyiho.cn.tally.ui.GlassMode

private object CapsuleHighlightProvider : () -> Highlight {
    override fun invoke() = GlassMode.highlight()
}
