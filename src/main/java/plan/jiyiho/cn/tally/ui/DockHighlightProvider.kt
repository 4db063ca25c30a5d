/*
 * Supplies the dock highlight by calling GlassMode.highlight() each time.
 */
package plan.jiyiho.cn.tally.ui

private object DockHighlightProvider : () -> com.kyant.backdrop.highlight.Highlight? {
    override fun invoke(): com.kyant.backdrop.highlight.Highlight? = GlassMode.highlight()
}
