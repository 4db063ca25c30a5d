package plan.jiyiho.cn.tally.ui

/** Glyph positions: per-character strings with their left x, plus overall width/height (*字符位置: 每个字符 + 左 x; 宽/高*) */
internal data class GlyphMetrics(val text: String, val chars: List<String>, val lefts: List<Float>, val width: Float, val height: Float)
