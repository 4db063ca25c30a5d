/*
 * Decides whether the dock area shows dark content by sampling the backdrop bitmap and blending
 * its luminance with the surface colour.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.kyant.backdrop.backdrops.LayerBackdrop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import plan.jiyiho.cn.tally.ui.theme.Scheme

/**
 * 延迟后截取背景图层，取底栏处一行 7 个像素的平均亮度，按 [me] 中的进度与表面色亮度混合，得出 onDark。
 */
private suspend fun sampleDockLuminance(
    scope: CoroutineScope, density: Density, sc: Scheme, bd: LayerBackdrop,
    containerH: Float, onDark: MutableState<Boolean>, me: Pair<Int, Float>) {
    val (gen, f) = me
    delay(160)
    // If capture fails, the function returns and onDark keeps its old value.
    val bmp = runCatching { bd.graphicsLayer.toImageBitmap() }.getOrNull() ?: return
    // The sampled row is gen pixels plus containerH minus 50 dp, clamped to the bitmap height.
    val py = (gen + with(density) { (containerH.dp - 50.dp).toPx() }).toInt().coerceIn(0, bmp.height - 1)
    val cx = (bmp.width / 2 - 3).coerceIn(0, (bmp.width - 7).coerceAtLeast(0))
    val px = IntArray(7)
    bmp.readPixels(px, cx, py, 7, 1)
    var bgL = 0.0; for (v in px) bgL += Color(v).luminance()
    // When f is 0, emerged is 0.22; when f is 1, emerged is 0.72. The value is capped at 0.92.
    val emerged = (0.22f + 0.50f * f).coerceIn(0f, 0.92f)
    val l = bgL.toFloat() / 7 * (1f - emerged) + sc.surface.luminance() * emerged
    onDark.value = l < 0.45f
}
