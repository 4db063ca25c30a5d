package plan.jiyiho.cn.tally.ui

/** Mutable holder for the previously measured [GlyphMetrics], carried across measure passes. */
internal class PreviousLayout {
  /**
   * Null until the first measure pass stores metrics; readers must handle null.
   */
  var value: GlyphMetrics? = null
}
