package plan.jiyiho.cn.tally.screens

import com.kyant.backdrop.highlight.Highlight

import plan.jiyiho.cn.tally.ui.GlassMode

/**
 * Reads GlassMode.highlight() on every call, so a mode change applies on the next draw.
 */
private object DockHighlightProvider : () -> Highlight {
    override fun invoke() = GlassMode.highlight()
}
