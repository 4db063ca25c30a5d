/*
 * Paints layered glass looks onto a DrawScope: a flat plate with an optional moving highlight, a
 * panel with its own radius per corner, and a capsule with held and clear states. Each function
 * stacks translucent layers in a fixed order: base fill, top white sheen, bottom ink shade, then a
 * 1 dp gradient outline. Reordering them changes which layer tints which. The dark flag lowers the
 * white alphas and raises the ink alphas. Nothing is kept between calls, and every value comes
 * from the arguments and the current draw size.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import kotlin.math.abs

/**
 * Every layer fills the same rounded rect, which covers the whole draw area.
 */
internal fun DrawScope.drawGlassPlate(
  cornerRadius: CornerRadius,
  surface: Color,
  ink: Color,
  surfaceAlpha: Float,
  dark: Boolean,
  lightX: Float = Float.NaN,
  lightAlpha: Float = 0f,
) {
  drawRoundRect(
    color = surface.copy(alpha = (0.22f + surfaceAlpha * 0.50f).coerceIn(0f, 0.92f)),
    cornerRadius = cornerRadius,
  )

  // The default NaN lightX skips the highlight, as does a lightAlpha at or below 0.001. The glow's
  // peak alpha never exceeds 0.10.
  if (lightAlpha > 0.001f && !lightX.isNaN()) {
    // The centre x is clamped into the plate width, and a radius of 1.9 times the height lets the
    // glow reach well past the centre.
    drawRoundRect(
      brush =
        Brush.radialGradient(
          colors =
            listOf(
              Color.White.copy(alpha = lightAlpha.coerceIn(0f, 1f) * 0.10f),
              Color.White.copy(alpha = 0f),
            ),
          center = Offset(lightX.coerceIn(0f, size.width), size.height * 0.5f),
          radius = size.height * 1.9f,
        ),
      cornerRadius = cornerRadius,
    )
  }

  // The sheen is gone by 66% of the height, leaving the lower part to the ink shade.
  drawRoundRect(
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to Color.White.copy(alpha = if (dark) 0.10f else 0.26f),
            0.34f to Color.White.copy(alpha = if (dark) 0.03f else 0.07f),
            0.66f to Color.Transparent,
          ),
        startY = 0f,
        endY = size.height,
      ),
    cornerRadius = cornerRadius,
  )

  // Stays transparent down to 60% of the height, so only the bottom edge darkens.
  drawRoundRect(
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to Color.Transparent,
            0.60f to Color.Transparent,
            1f to ink.copy(alpha = if (dark) 0.16f else 0.06f),
          ),
        startY = 0f,
        endY = size.height,
      ),
    cornerRadius = cornerRadius,
  )

  // The stroke is centred on the rect edge, so half of its 1 dp width lies outside the fill.
  drawRoundRect(
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to Color.White.copy(alpha = if (dark) 0.36f else 0.90f),
            0.50f to Color.White.copy(alpha = if (dark) 0.10f else 0.24f),
            1f to ink.copy(alpha = if (dark) 0.30f else 0.14f),
          ),
        startY = 0f,
        endY = size.height,
      ),
    cornerRadius = cornerRadius,
    style = Stroke(width = 1.dp.toPx()),
  )
}

/**
 * Unlike drawGlassPlate there is no highlight, and minAlpha gives a much more opaque base.
 */
internal fun DrawScope.drawGlassPanel(
  cornerRadii: FloatArray,
  surface: Color,
  ink: Color,
  surfaceAlpha: Float,
  dark: Boolean,
  minAlpha: Float = 0.84f,
) {
  // Radii are capped at half the shorter side so that opposite corners cannot overlap. A 100×40
  // panel caps every radius at 20.
  val maxRadius = minOf(size.width, size.height) / 2f
  // Missing corners fall back to the radius at index % 4, else 0
  val radii =
    FloatArray(4) { i ->
      cornerRadii.getOrElse(i) { cornerRadii.getOrElse(i.mod(4)) { 0f } }.coerceAtMost(maxRadius)
    }
  // One path serves the fill, the sheen and the outline, so all three share exactly the same
  // shape.
  val path =
    Path().apply {
      addRoundRect(
        RoundRect(
          left = 0f,
          top = 0f,
          right = size.width,
          bottom = size.height,
          topLeftCornerRadius = CornerRadius(radii[0]),
          topRightCornerRadius = CornerRadius(radii[1]),
          bottomRightCornerRadius = CornerRadius(radii[2]),
          bottomLeftCornerRadius = CornerRadius(radii[3]),
        )
      )
    }
  // For example, the default minAlpha 0.84 with surfaceAlpha 1 gives 0.96, just under the 0.97
  // cap.
  drawPath(
    path = path,
    color = surface.copy(alpha = (minAlpha + surfaceAlpha * 0.12f).coerceIn(0f, 0.97f)),
  )
  drawPath(
    path = path,
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to Color.White.copy(alpha = if (dark) 0.08f else 0.20f),
            0.30f to Color.White.copy(alpha = if (dark) 0.02f else 0.05f),
            0.60f to Color.Transparent,
          ),
        startY = 0f,
        endY = size.height,
      ),
  )
  drawPath(
    path = path,
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to Color.White.copy(alpha = if (dark) 0.34f else 0.78f),
            0.55f to Color.White.copy(alpha = if (dark) 0.12f else 0.26f),
            1f to ink.copy(alpha = if (dark) 0.30f else 0.14f),
          ),
        startY = 0f,
        endY = size.height,
      ),
    style = Stroke(width = 1.dp.toPx()),
  )
}

internal fun DrawScope.drawRaisedCapsule(
  cornerRadius: CornerRadius,
  surface: Color,
  ink: Color,
  surfaceAlpha: Float,
  held: Boolean,
  dark: Boolean,
  clear: Float = 0f,
  lightX: Float = Float.NaN,
  lightFlow: Float = 0f,
) {
  // Clamping c keeps every lerp below between its two ends.
  val c = clear.coerceIn(0f, 1f)
  // Scales the top sheen and the top outline stop.
  val intensity = if (held) 1f else 0.55f
  // For example, surfaceAlpha 0.4, held and c 0.5 give lerp(0.56, 0.07, 0.5) = 0.315, so a fully
  // clear capsule ends at alpha 0.07.
  val alpha = lerp((surfaceAlpha + if (held) 0.16f else 0.10f).coerceIn(0f, 0.96f), 0.07f, c)
  drawRoundRect(
    color = lerp(surface, Color.White, c).copy(alpha = alpha),
    cornerRadius = cornerRadius,
  )
  // The factor (1 - 0.72c) keeps 28% of the sheen at c = 1.
  drawRoundRect(
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to
              Color.White.copy(
                alpha = (if (dark) 0.16f else 0.42f) * intensity * (1f - c * 0.72f)
              ),
            0.42f to
              Color.White.copy(
                alpha = (if (dark) 0.05f else 0.12f) * intensity * (1f - c * 0.72f)
              ),
            0.78f to Color.Transparent,
          ),
        startY = 0f,
        endY = size.height,
      ),
    cornerRadius = cornerRadius,
  )
  // The glow is drawn only while held and while less than half clear.
  if (held && c < 0.5f) {
    // Without a light position the glow sits at 28% of the width.
    val cx = if (lightX.isNaN()) size.width * 0.28f else lightX.coerceIn(0f, size.width)
    // The shift is capped at ±24, so the centre moves at most 72 units. The radius grows from 0.85
    // to 1.2 times the larger dimension as the shift reaches 24.
    val side = lightFlow.coerceIn(-24f, 24f)
    val sideNorm = (abs(side) / 24f).coerceIn(0f, 1f)
    drawRoundRect(
      brush =
        Brush.radialGradient(
          colors =
            listOf(
              Color.White.copy(alpha = (1f - c) * 0.26f),
              Color.White.copy(alpha = 0f),
            ),
          center = Offset(cx + side * 3f, size.height * 0.72f),
          radius = size.maxDimension * (sideNorm * 0.35f + 0.85f),
        ),
      cornerRadius = cornerRadius,
    )
  }
  // The shade drops to 65% when held and loses up to 80% as c reaches 1.
  drawRoundRect(
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to Color.Transparent,
            0.62f to Color.Transparent,
            1f to
              ink.copy(
                alpha = (if (dark) 0.22f else 0.09f) * (if (held) 0.65f else 1f) * (1f - c * 0.8f)
              ),
          ),
        startY = 0f,
        endY = size.height,
      ),
    cornerRadius = cornerRadius,
  )
  // As c rises, the rim stops blend toward fixed white alphas of 0.92, 0.30 and 0.46. A fully
  // clear capsule therefore gets the same all-white rim in both themes.
  drawRoundRect(
    brush =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to
              Color.White.copy(
                alpha = lerp((if (dark) 0.50f else 0.98f) * intensity, 0.92f, c).coerceIn(0f, 1f)
              ),
            0.50f to
              lerp(
                Color.White.copy(alpha = if (dark) 0.16f else 0.40f),
                Color.White.copy(alpha = 0.30f),
                c,
              ),
            1f to
              lerp(
                ink.copy(alpha = if (dark) 0.34f else 0.20f),
                Color.White.copy(alpha = 0.46f),
                c,
              ),
          ),
        startY = 0f,
        endY = size.height,
      ),
    cornerRadius = cornerRadius,
    style = Stroke(width = 1.dp.toPx()),
  )
}
