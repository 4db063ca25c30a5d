package plan.jiyiho.cn.tally.ui

import com.kyant.backdrop.highlight.Highlight

/** The glass edge highlight, taken from the active [GlassMode]. */
private object GlassHighlightLambda : () -> Highlight {
  /**
   * Not cached: GlassMode.highlight() is queried on every invocation.
   */
  override fun invoke(): Highlight = GlassMode.highlight()
}
