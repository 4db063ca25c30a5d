/*
 * Holds two static composition locals that default to null, one for the glass chrome and one for
 * the main content's LayerBackdrop, and one extension that fills a backdrop effect scope with the
 * glass stack. Callers read the locals where no parameter can reach them, then call
 * applyGlassEffects inside drawBackdrop's effects block. They pass the sizes in dp, and it
 * converts them to pixels with the scope's density. Every tuning value not passed in is read from
 * GlassMode on each call. Because the locals are static, providing a new value invalidates the
 * whole provided subtree rather than only the readers.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.effects.exposureAdjustment
import com.kyant.backdrop.effects.lens

/** Ambient glass chrome for composables that can't take params in their signature
 *  (无法带参数的组件通过此 CompositionLocal 获取玻璃参数) */
val LocalGlassChrome = staticCompositionLocalOf<GlassChrome?> { null }

/** The main content's backdrop, so dialogs can sample it for the same visual effect
 *  (主内容的 backdrop, 对话框用它以获得相同视觉效果) */
val LocalGlassBackdrop = staticCompositionLocalOf<LayerBackdrop?> { null }

/** The glass stack applied inside `drawBackdrop`'s `effects { }`, body order = effect order
 * (玻璃效果栈，声明顺序 = 效果顺序): color adjustment → blur → lens.
 * [amountScale] scales the refraction amount; [chromaticScale] scales chromatic aberration strength.
 * [sliderClear] ∈ 0 (normal) ~ 1 (clear) lerps each param from its normal value towards its "clear"
 * endpoint: neutral color controls, blur 0, refraction height 12dp, refraction amount 16dp and
 * chromatic strength 1. The `degraded` blur cap still applies.
 * (按 [sliderClear] 在照常参数与清空值之间插值) */
internal fun BackdropEffectScope.applyGlassEffects(
    blurDp: Float,
    cornerRadiusDp: Float,
    minDimensionDp: Float,
    amountScale: Float = 1f,
    chromaticScale: Float = 1f,
    sliderClear: Float = 0f,
) {
    // Clamped so a slider value outside 0..1 can't push past the normal or clear values; at 0
    // every lerp below returns the GlassMode value unchanged.
    val t = sliderClear.coerceIn(0f, 1f)
    // Brightness lerps toward 0, and contrast and saturation toward 1, which are the values that
    // leave colour unchanged. Example: a GlassMode saturation of 1.5 at t 0.5 gives 1.25.
    colorControls(
        brightness = lerp(GlassMode.brightness, 0f, t),
        contrast = lerp(GlassMode.contrast, 1f, t),
        saturation = lerp(GlassMode.saturation, 1f, t),
    )
    // Exposure is only applied when non-zero (*非零时才应用曝光*)
    lerp(GlassMode.exposure, 0f, t).let { if (it != 0f) exposureAdjustment(it) }
    // Degraded mode caps blur at 8 (*自减态最大 8*)
    val blur = lerp(blurDp, 0f, t).let { if (GlassMode.degraded) it.coerceAtMost(8f) else it }
    // Skipped when the result is 0, as at t = 1, so no zero-radius blur is added. Example: in
    // degraded mode, blurDp 20 at t 0.5 lerps to 10, then is capped to 8.
    if (blur > 0f) blur(blur.dp.toPx())
    // Refraction height is kept within the corner radius. Example amount: refractionDp 40 with
    // amountScale 0.5 gives 20; at t 0.5 that lerps to 18dp, then is capped at minDimensionDp.
    lens(
        refractionHeight = lerp(GlassMode.refractionHeightDp, 12f, t).coerceIn(0f, cornerRadiusDp).dp.toPx(),
        // Clamped between 0 and the smaller dimension (*夹在 0 与最小边长之间*)
        refractionAmount = lerp(GlassMode.refractionDp * amountScale, 16f, t).coerceIn(0f, minDimensionDp).dp.toPx(),
        // Analytic edge normals, off in degraded mode (*解析边缘法线, 自减态关闭*)
        depthEffect = GlassMode.depthEffect && !GlassMode.degraded,
        // Off in degraded mode; otherwise on when enabled or while clearing (*自减态关闭*)
        chromaticAberration = !GlassMode.degraded && (GlassMode.chromatic || t > 0.001f),
    )
}
