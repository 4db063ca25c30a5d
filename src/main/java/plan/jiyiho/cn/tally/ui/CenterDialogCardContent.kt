/*
 * Draws the dialog card and animates its entrance from the reveal progress. Each composition turns
 * the tap point and the last measured card size into a transform origin. The graphicsLayer then
 * scales, fades, lifts, tilts and shifts the card toward that origin as reveal goes from 0 to 1.
 * onSizeChanged writes the measured size back into cardSize, so until the first measurement the
 * origin is the card centre. Inside the card, a title row with a close button sits above a
 * scrolling body and an optional footer.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Card body of [CenterDialog]: a title row with a close button, a scrolling
 * content column and an optional footer.
 */
internal class CenterDialogCardContent(
    private val origin: Offset?,
    private val cardMaxWidth: Dp,
    private val scheme: Scheme,
    private val cardSize: androidx.compose.runtime.MutableState<IntSize>,
    private val reveal: Animatable<Float, AnimationVector1D>,
    private val footer: (@Composable () -> Unit)?,
    private val title: String,
    private val onDismiss: () -> Unit,
    private val description: String?,
    private val content: @Composable ColumnScope.() -> Unit,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val cardShape = RoundedCornerShape(Radius.xl)
        val backdrop = LocalGlassBackdrop.current
        val measuredSize = cardSize.value
        // An explicit origin wins; otherwise TapOrigin.at is used. A null result selects the
        // centred, non-tap animation variant below.
        val trigger = origin ?: TapOrigin.at
        // Half the container size in pixels, so tap coordinates become offsets from the container
        // centre.
        val halfW = scope.constraints.maxWidth / 2f
        val halfH = scope.constraints.maxHeight / 2f
        // Reveal origin follows the tap point, kept inside the card.
        val originX = if (trigger == null || measuredSize.width <= 0) {
            0.5f
        } else {
            (0.5f + (trigger.x - halfW) / measuredSize.width)
                .coerceIn(0.14f, 0.86f)
        }
        val originY = if (trigger == null || measuredSize.height <= 0) {
            0.5f
        } else {
            (0.5f + (trigger.y - halfH) / measuredSize.height)
                .coerceIn(0.14f, 0.86f)
        }
        val capturedOrigin = trigger
        // Cap to the viewport height minus the outer margins; the scrolling
        // body keeps long content reachable.
        val cardBase = Modifier
            .heightIn(max = scope.maxHeight - Space.s4 * 2)
            .widthIn(max = cardMaxWidth)
            .fillMaxWidth()
            .graphicsLayer {
                // Reading reveal.value inside the layer block updates only this layer each frame,
                // without recomposing the card.
                val progress = reveal.value
                val liftDp = if (capturedOrigin != null) 18f else 24f
                // The horizontal offset is scaled by the remaining progress, so it is zero once
                // progress reaches 1. With originX 0.75 and a 1000 px container it starts at -250
                // px.
                translationX = (scope.constraints.maxWidth * 0.5f - scope.constraints.maxWidth * originX) * (1f - progress)
                transformOrigin = TransformOrigin(originX, originY)
                rotationZ = if (capturedOrigin == null) 1.2f * (1f - progress) else 0.8f * (1f - progress)
                rotationX = if (capturedOrigin == null) (1f - progress) * 2.2f else 0f
                // Multiplied by density so the rotationX perspective looks the same across screen
                // densities.
                cameraDistance = 16f * density
                // Quadratic ease-out. At progress 0.5, eased is 0.75, so the card is still lifted
                // by a quarter of liftDp, which is 4.5 dp with a tap origin.
                val eased = 1f - (1f - progress) * (1f - progress)
                translationY = (1f - eased) * liftDp.dp.toPx()
                val p = reveal.value
                // Scale grows from 0.92 to 1 while alpha goes from 0 to 1.
                scaleX = 0.92f + 0.08f * p
                scaleY = 0.92f + 0.08f * p
                alpha = p
            }
            .padding(horizontal = Space.s4)
        // When a glass backdrop is provided, the card gets a frosted surface. Without one it falls
        // back to an opaque surface with a 1 dp border.
        val surfaceLayer = if (backdrop != null) {
            Modifier.glassOverlay(
                backdrop,
                scheme,
                cardShape,
                floatArrayOf(24f, 24f, 24f, 24f),
                48f,
                0.72f,
            )
        } else {
            Modifier
                .clip(cardShape)
                .background(scheme.surface)
                .border(1.dp, scheme.border, cardShape)
        }
        // Order matters: the horizontal padding in cardBase sits outside the surface as a screen
        // margin, while this padding is inside it as the card inset.
        val cardWidth = cardBase
            .then(surfaceLayer)
            .clip(cardShape)
            .padding(Space.s4)

        // onSizeChanged sits after both paddings, so cardSize holds the inner area size. remember
        // keeps one lambda instance across recompositions.
        Column(
            modifier = cardWidth
                .onSizeChanged(remember { { size: IntSize -> cardSize.value = size } }),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle(title, Modifier.weight(1f))
                // A 36 dp circular hit area around the 18 dp icon; pressing it calls onDismiss.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .pressable(onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    TallyIcon(name = "close", color = scheme.inkSecondary, size = 18.dp)
                }
            }
            // Scroll the body so the whole form stays reachable; the footer
            // stays pinned.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // Because the body is weighted with fill=false, it shrinks under the height cap
                // instead of pushing the footer out. The description scrolls with the content.
                description?.let {
                    // The line height is 1.6 times the font size, e.g. 22.4 sp for a 14 sp size.
                    Text(
                        text = it,
                        color = scheme.inkSecondary,
                        fontSize = Type.sm,
                        lineHeight = (Type.sm.value * 1.6f).sp,
                    )
                }
                content()
            }
            footer?.let {
                // The spacer adds Space.s1 on top of the Space.s2 column spacing, giving the
                // footer a slightly larger gap.
                Spacer(Modifier.height(Space.s1))
                it()
            }
        }
    }

}
