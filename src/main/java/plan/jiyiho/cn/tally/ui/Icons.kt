/*
 * Draws named line icons and a brand mark on Compose canvases from SVG path data. Icon data is
 * split into subpaths, parsed once, and cached by resolved name. Both composables scale the canvas
 * from a design grid (24 units for icons, 108 for the mark), stroke with round caps, then restore
 * the canvas.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser

// Path 解析缓存：避免每次重组重复 parse + allocate。
// Canvas 内每条 path 用 drawPath 直接绘制。
private val parsed = HashMap<String, List<Path>>()

/**
 * Tries the exact name, then the name with hyphens turned into underscores, and otherwise falls
 * back to the "tag" entry.
 */
private fun pathsFor(raw: String): List<Path> {
    val key = when {
        ICON_PATHS.containsKey(raw) -> raw
        ICON_PATHS.containsKey(raw.replace('-', '_')) -> raw.replace('-', '_')
        else -> "tag"
    }
    // The cache is keyed by the resolved key, so all unknown names share the single "tag" entry.
    return parsed.getOrPut(key) {
        val ds = ICON_PATHS[key].orEmpty()
        // 按 M 切成子路径，每条子路径单独解析。
        ds.flatMap { splitSubpaths(it) }.map { PathParser.createPathFromPathData(it).asComposePath() }
    }
}

/** 按 'M' 切分成一组子路径数组（A 是 elliptical-arc 命令，仍在同一子路径内，不影响分割）。 */
private fun splitSubpaths(d: String): List<String> {
    // If there is no 'M' after the first character, there is only one subpath, so the string is
    // returned whole.
    if (d.indexOf('M', 1) < 0) return listOf(d)
    val parts = mutableListOf<String>()
    var start = 0
    // Scanning starts at index 1 so a leading 'M' never yields an empty part. For example, "M1 1L2
    // 2M3 3" gives "M1 1L2 2" and "M3 3". Only uppercase M splits.
    for (i in 1 until d.length) if (d[i] == 'M') { parts += d.substring(start, i); start = i }
    parts += d.substring(start)
    return parts.filter { it.isNotBlank() }
}

/**
 * Inline glyph renderer for the icon set in ICON_PATHS, whose path data uses a 24×24 coordinate
 * space. Coordinates are scaled to [size] via drawScope `scale()`; line cap/join are round.
 */
@Composable
fun TallyIcon(
  name: String,
  color: Color,
  modifier: Modifier = Modifier,
  size: Dp = 20.dp,
  strokeWidth: Float = 1.6f,
) {
  // Inspector: Canvas 留空。
  if (LocalInspectionMode.current) {
    Canvas(modifier.size(size)) {}
    return
  }
  val paths = remember(name) { pathsFor(name) }
  Canvas(modifier.size(size)) {
    // Stroke width is scaled too: at 40 px, the scale is 40/24 ≈ 1.67, so the default 1.6 width
    // draws about 2.67 px.
    val scale = this.size.minDimension / 24f
    // 保存 / 恢复画布状态，缩放只作用于本次绘制。
    val drawContext = drawContext
    val saved = drawContext.size
    drawContext.canvas.save()
    try {
      drawContext.transform.scale(scale, scale, Offset.Zero)
      val s = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
      for (p in paths) drawPath(p, color, style = s)
    } finally {
      drawContext.canvas.restore()
      drawContext.size = saved
    }
  }
}

@Composable
fun BrandMark(size: Dp = 28.dp, modifier: Modifier = Modifier) {
  val c = s
  // Sizes of 40 dp and up get four pillars; smaller sizes get three, each with a matching slash.
  val pathData = if (size >= 40.dp) {
    listOf("M36 36 V72", "M48 36 V72", "M60 36 V72", "M72 36 V72") to "M32 74 L76 34"
  } else {
    listOf("M40 38 V70", "M54 38 V70", "M68 38 V70") to "M36 72 L72 36"
  }
  // Inspector: Canvas 留空。
  if (LocalInspectionMode.current) {
    Canvas(modifier.size(size)) {}
    return
  }
  // The Pair compares by value, so parsed paths are kept across recompositions while the size band
  // is unchanged.
  val (pillars, slash) = remember(pathData) {
    pathData.first.map { PathParser.createPathFromPathData(it).asComposePath() } to
      PathParser.createPathFromPathData(pathData.second).asComposePath()
  }
  Canvas(modifier.size(size)) {
    val sz = this.size.minDimension
    val r = sz * 0.18f
    drawRoundRect(color = c.violet, cornerRadius = CornerRadius(r, r))
    // 图形坐标按 108×108 设计，缩放到实际尺寸。
    val scale = sz / 108f
    val drawContext = drawContext
    val saved = drawContext.size
    drawContext.canvas.save()
    try {
      drawContext.transform.scale(scale, scale, Offset.Zero)
      val s = Stroke(width = 9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
      for (p in pillars) drawPath(p, c.onAccent, style = s)
      // The slash is drawn last so it sits on top of the pillars.
      drawPath(slash, c.paper, style = s)
    } finally {
      drawContext.canvas.restore()
      drawContext.size = saved
    }
  }
}
