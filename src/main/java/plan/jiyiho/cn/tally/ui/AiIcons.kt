/*
 * Draws small outline icons on a Compose Canvas from fixed vector coordinates. Each public
 * composable passes a drawing lambda to AIStrokeIcon. That function sizes the Canvas, works out a
 * factor that maps a 24-unit grid onto the canvas's shorter side, and applies it as a scale
 * transform from the top-left corner. It then calls the lambda with 1f, so every coordinate and
 * stroke width inside the lambdas is in grid units and grows with the icon. The line helper draws
 * round-capped 1.6-unit segments in those same units.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun MicIcon(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) = AIStrokeIcon(modifier, size) { scale ->
    val stroke = 1.6f * scale
    // Capsule body 6 wide and 11 tall; a corner radius of 3 is half the width, so the top and
    // bottom ends are fully rounded.
    drawRoundRect(
        color = color,
        topLeft = Offset(9f * scale, 3f * scale),
        size = Size(6f * scale, 11f * scale),
        cornerRadius = CornerRadius(3f * scale, 3f * scale),
        style = Stroke(width = stroke),
    )
    // Compose measures angles clockwise from the positive x axis, so a sweep from 0 to 180 covers
    // the lower half of the 13-by-10 oval. This forms a cup under the capsule spanning x 5.5 to
    // 18.5.
    drawArc(
        color = color,
        startAngle = 0f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(5.5f * scale, 8f * scale),
        size = Size(13f * scale, 10f * scale),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // The stem starts at the arc's lowest point (8 + 10 = 18) and drops to 21. A base bar centred
    // on x 12 closes the shape.
    line(color, 12f, 18f, 12f, 21f, scale)
    line(color, 8.5f, 21f, 15.5f, 21f, scale)
}

@Composable
fun SendIcon(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) = AIStrokeIcon(modifier, size) { scale ->
    val path = Path().apply {
        // Closed four-point outline with its tail at the left, its tip at (20, 4), its lower point
        // at (14, 20) and an inner notch at (11.5, 13.5).
        moveTo(4.5f * scale, 11.5f * scale)
        lineTo(20f * scale, 4f * scale)
        lineTo(14f * scale, 20f * scale)
        lineTo(11.5f * scale, 13.5f * scale)
        close()
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = 1.6f * scale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
    // The segment from the notch to the tip splits the outline into two facets.
    line(color, 11.5f, 13.5f, 20f, 4f, scale)
}

@Composable
fun SmileyIcon(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) = AIStrokeIcon(modifier, size) { scale ->
    drawCircle(
        color = color,
        radius = 8.4f * scale,
        center = Offset(12f * scale, 12f * scale),
        style = Stroke(width = 1.7f * scale),
    )
    // No style is given, so Fill is used and the eye is a solid dot. The two eyes sit at 12 ± 2.9
    // on x.
    drawCircle(
        color = color,
        radius = 0.95f * scale,
        center = Offset(9.1f * scale, 10f * scale),
    )
    drawCircle(
        color = color,
        radius = 0.95f * scale,
        center = Offset(14.9f * scale, 10f * scale),
    )
    drawPath(
        path = Path().apply {
            // Two cubics mirrored about x 12 meet at (12, 16.1) to form the mouth. The path stays
            // open, so the round caps finish both ends.
            moveTo(8.6f * scale, 14.1f * scale)
            cubicTo(
                9.5f * scale,
                15.4f * scale,
                10.6f * scale,
                16.1f * scale,
                12f * scale,
                16.1f * scale,
            )
            cubicTo(
                13.4f * scale,
                16.1f * scale,
                14.5f * scale,
                15.4f * scale,
                15.4f * scale,
                14.1f * scale,
            )
        },
        color = color,
        style = Stroke(width = 1.7f * scale, cap = StrokeCap.Round),
    )
}

@Composable
fun SparkIcon(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
) = AIStrokeIcon(modifier, size) { scale ->
    drawPath(
        path = Path().apply {
            // Four cubics with control points pulled toward the centre join the points top (11,
            // 3), right (17.3, 9.3), bottom (11, 15.6) and left (4.7, 9.3), giving a concave
            // four-pointed star.
            moveTo(11f * scale, 3f * scale)
            cubicTo(
                11.7f * scale,
                7f * scale,
                13.3f * scale,
                8.6f * scale,
                17.3f * scale,
                9.3f * scale,
            )
            cubicTo(
                13.3f * scale,
                10f * scale,
                11.7f * scale,
                11.6f * scale,
                11f * scale,
                15.6f * scale,
            )
            cubicTo(
                10.3f * scale,
                11.6f * scale,
                8.7f * scale,
                10f * scale,
                4.7f * scale,
                9.3f * scale,
            )
            cubicTo(
                8.7f * scale,
                8.6f * scale,
                10.3f * scale,
                7f * scale,
                11f * scale,
                3f * scale,
            )
            close()
        },
        color = color,
        style = Stroke(
            width = 1.6f * scale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
    drawPath(
        path = Path().apply {
            // A smaller star of the same construction, centred near (17.5, 17.1), drawn with a
            // slightly thinner 1.5 stroke.
            moveTo(17.5f * scale, 14f * scale)
            cubicTo(
                17.8f * scale,
                15.9f * scale,
                18.7f * scale,
                16.8f * scale,
                20.6f * scale,
                17.1f * scale,
            )
            cubicTo(
                18.7f * scale,
                17.4f * scale,
                17.8f * scale,
                18.3f * scale,
                17.5f * scale,
                20.2f * scale,
            )
            cubicTo(
                17.2f * scale,
                18.3f * scale,
                16.3f * scale,
                17.4f * scale,
                14.4f * scale,
                17.1f * scale,
            )
            cubicTo(
                16.3f * scale,
                16.8f * scale,
                17.2f * scale,
                15.9f * scale,
                17.5f * scale,
                14f * scale,
            )
            close()
        },
        color = color,
        style = Stroke(
            width = 1.5f * scale,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

/**
 * Shared wrapper that gives every icon the same sizing and grid-to-pixel mapping; draw receives
 * the factor its coordinates should be multiplied by.
 */
@Composable
private fun AIStrokeIcon(
    modifier: Modifier,
    size: Dp,
    draw: DrawScope.(Float) -> Unit,
) {
    Canvas(modifier.size(size)) {
        // Icons are drawn on a 24-unit grid; the canvas transform maps it to the actual size.
        val scale = this.size.minDimension / 24f
        // Pivoting at Offset.Zero keeps the grid anchored top-left. On a non-square canvas the
        // spare space is left on the right or at the bottom.
        this.scale(scale, scale, Offset.Zero) {
            // The transform already does the scaling, so 1f is passed. Passing the real factor
            // would apply it twice.
            draw(1f)
        }
    }
}

/**
 * Draws a straight segment with the icons' standard 1.6 stroke and round caps, multiplying its
 * grid coordinates by scale.
 */
private fun DrawScope.line(
    color: Color,
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    scale: Float,
) {
    drawLine(
        color = color,
        start = Offset(startX * scale, startY * scale),
        end = Offset(endX * scale, endY * scale),
        strokeWidth = 1.6f * scale,
        cap = StrokeCap.Round,
    )
}
