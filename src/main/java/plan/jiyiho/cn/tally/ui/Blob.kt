/*
 * Draws the assistant's blob mascot on a Canvas: a gradient oval body, a white highlight and a
 * face made of dots, lines and arcs. Blob maps a conversation state to a face and breathes while
 * listening or thinking. AiFabMascot maps an AI mode to a face and never breathes. Both pass their
 * choice to BlobBody, which runs the breathing animation and does the drawing.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.theme.Ease

/** The face each state of the blob wears. */
private fun faceOf(state: BlobState): BlobFace = when (state) {
    // Every BlobState maps to exactly one face, so adding a state makes this when fail to compile
    // until it gets a face.
    BlobState.IDLE -> BlobFace.IDLE
    BlobState.LISTENING -> BlobFace.HAPPY
    BlobState.THINKING -> BlobFace.THINKING
    BlobState.SAVED -> BlobFace.LOVE
    BlobState.CONFUSED -> BlobFace.CONFUSED
    BlobState.ASLEEP -> BlobFace.SLEEPY
}

/**
 * The gem blob avatar of the AI surface. Listening and thinking breathe (not under reduced
 * motion); the face follows [state].
 */
@Composable
fun Blob(state: BlobState, modifier: Modifier = Modifier, avatar: Dp = 32.dp) {
    BlobBody(faceOf(state), state == BlobState.LISTENING || state == BlobState.THINKING, modifier, avatar)
}

/** The blob on the AI button, its face chosen by the mode the button opens. */
@Composable
fun AiFabMascot(mode: AiMode, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val face = when (mode) {
        AiMode.ENTRY -> BlobFace.HAPPY
        AiMode.INSIGHT -> BlobFace.THINKING
        AiMode.COMPANION -> BlobFace.WINK
    }
    BlobBody(face, false, modifier, size)
}

@Composable
internal fun BlobBody(face: BlobFace, breathing: Boolean, modifier: Modifier, size: Dp) {
    val scheme = s
    val reduced = rememberReducedMotion()
    // When the blob is not breathing, or reduced motion is on, breath stays 0 and no infinite
    // transition is created, so the body is drawn at rest.
    val breath = if (breathing && !reduced) {
        rememberInfiniteTransition(label = "blob").animateFloat(
            0f, 1f, infiniteRepeatable(tween(900, easing = Ease.outQuart), RepeatMode.Reverse), label = "blobBreath",
        ).value
    } else 0f
    val top = scheme.violet
    val bottom = scheme.violetDeep
    val eye = scheme.onAccent
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Slightly wider than tall, and squashed a little more on each breath.
        val squash = 0.04f * breath
        // At rest the body is 96% of the width and 88% of the height; at full breath, 1.0, it
        // becomes 100% wide and 84% tall.
        val bodyW = w * (0.96f + squash)
        val bodyH = h * (0.88f - squash)
        // The body rests on the bottom edge of the canvas, centred horizontally, and the gradient
        // spans only the body's own height.
        drawOval(
            Brush.verticalGradient(listOf(top, bottom), startY = h - bodyH, endY = h),
            topLeft = Offset((w - bodyW) / 2f, h - bodyH),
            size = Size(bodyW, bodyH),
        )
        // The highlight's top is measured from the body's top, so it moves down as the body
        // squashes.
        drawOval(
            Color.White.copy(alpha = 0.28f),
            topLeft = Offset(w * 0.22f, h - bodyH + h * 0.08f),
            size = Size(w * 0.22f, h * 0.12f),
        )
        // The eyes sit at the body's vertical centre, h minus half the body height.
        drawFace(face, eye, w, h - bodyH / 2f)
    }
}

private fun DrawScope.drawFace(face: BlobFace, ink: Color, w: Float, cy: Float) {
    // The eye radius and stroke width scale with the width; on a 32 px canvas r is 1.76 px and the
    // stroke is 1.44 px.
    val r = w * 0.055f
    val left = Offset(w * 0.36f, cy)
    val right = Offset(w * 0.64f, cy)
    val stroke = Stroke(width = w * 0.045f, cap = StrokeCap.Round)
    fun dot(c: Offset, scale: Float = 1f) = drawCircle(ink, r * scale, c)
    // A horizontal stroke 2.8 r long, centred on the eye.
    fun line(c: Offset) = drawLine(ink, c - Offset(r * 1.4f, 0f), c + Offset(r * 1.4f, 0f), stroke.width, StrokeCap.Round)
    // An arc from 200° to 340° inside a 3.2 r square covers the upper part of its circle, so the
    // eye reads as an upturned curve.
    fun arc(c: Offset) = drawArc(
        ink, 200f, 140f, false,
        topLeft = c - Offset(r * 1.6f, r * 0.6f), size = Size(r * 3.2f, r * 3.2f), style = stroke,
    )
    // IDLE and any other face not listed fall through to two plain dots.
    when (face) {
        BlobFace.HAPPY, BlobFace.LOVE -> { arc(left); arc(right) }
        BlobFace.SLEEPY -> { line(left); line(right) }
        BlobFace.SURPRISED -> { dot(left, 1.5f); dot(right, 1.5f) }
        BlobFace.CONFUSED -> { dot(left); line(right) }
        BlobFace.WINK -> { dot(left); arc(right) }
        // Eyes turned up and aside, as if working something out.
        BlobFace.THINKING -> { dot(left + Offset(r * 0.8f, -r)); dot(right + Offset(r * 0.8f, -r)) }
        else -> { dot(left); dot(right) }
    }
}
