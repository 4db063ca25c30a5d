/*
 * Holds the liquid-glass switches and tuning values as Compose snapshot state in one process-wide
 * object, so composables that read them recompose when they change. load must run once, before
 * anything else. It reads the toggles, detects low-end devices and either restores the clamped
 * values or resets them when the stored version is old. apply, reset, applyEnabled and applyGoo
 * change the state and then call save, which writes the whole set back to one preferences file.
 * Presets and current() exchange GlassParams snapshots, and highlight/shadow/innerShadow turn the
 * live values into backdrop drawing objects.
 */
package plan.jiyiho.cn.tally.ui

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.highlight.HighlightStyle
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow

/**
 * 全局单例：液态玻璃模式总开关 + 可调参数，并持久化到 SharedPreferences。
 */
object GlassMode {
    /** 首次安装默认关闭。 */
    var enabled by mutableStateOf(false)

    /** 低端机标记：在 load 时由 detectDegraded 判定，外部只读。 */
    var degraded by mutableStateOf(false)
        /**
         * Only detectDegraded, run from load, writes this value, so it stays false until load has
         * run.
         */
        private set

    /** 融合开关（默认关），持久化到 goo_neck，通过 applyGoo 修改。 */
    var goo by mutableStateOf(false)
        /**
         * The setter is private so that every change goes through applyGoo, which also saves. load
         * sets it directly from preferences without saving.
         */
        private set

    /** 模糊、折射与表面参数。 */
    var blurDp by mutableFloatStateOf(10f)
    /**
     * These fields are public vars, so a direct assignment (for example from a slider) changes the
     * UI at once. It is not written to disk until something calls save, apply or reset.
     */
    var refractionDp by mutableFloatStateOf(18f)
    var refractionHeightDp by mutableFloatStateOf(12f)
    var surfaceAlpha by mutableFloatStateOf(0.5f)
    var chromatic by mutableStateOf(false)
    var depthEffect by mutableStateOf(false)

    /** 色彩调整：亮度、对比度、饱和度、曝光。 */
    var brightness by mutableFloatStateOf(0f)
    var contrast by mutableFloatStateOf(1f)
    var saturation by mutableFloatStateOf(1.5f)
    var exposure by mutableFloatStateOf(0f)

    /** 高光线宽 + 虚化 + 透明度，样式用 HighlightStyle.default。 */
    var highlightWidthDp by mutableFloatStateOf(1f)
    var highlightBlurDp by mutableFloatStateOf(0.5f)
    var highlightAlpha by mutableFloatStateOf(0.7f)

    /** 外阴影：半径 + 透明度；调用方可另加 extraRadius。 */
    var shadowRadiusDp by mutableFloatStateOf(14f)
    var shadowAlpha by mutableFloatStateOf(1f)

    /** 内阴影：边缘厚度 + 透明度。 */
    var innerShadowRadiusDp by mutableFloatStateOf(9f)
    var innerShadowAlpha by mutableFloatStateOf(1f)

    /**
     * This stays null until load runs. It is also load's run-once guard, and save does nothing
     * while it is null.
     */
    private var prefs: SharedPreferences? = null
    private const val PREFS = "tally_glass_params"
    /**
     * Any stored version below this one, including a missing key (read as 1), throws away all
     * stored numeric values in load. The two toggles are kept.
     */
    private const val PARAMS_VERSION = 2
    private const val KEY_VERSION = "params_version"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_GOO = "goo_neck"
    private const val KEY_BLUR = "blur_dp"
    private const val KEY_REFRACTION = "refraction_dp"
    private const val KEY_REFRACTION_HEIGHT = "refraction_height_dp"
    private const val KEY_SURFACE = "surface_alpha"
    private const val KEY_CHROMATIC = "chromatic"
    private const val KEY_DEPTH = "depth_effect"
    private const val KEY_BRIGHTNESS = "brightness"
    private const val KEY_CONTRAST = "contrast"
    private const val KEY_SATURATION = "saturation"
    private const val KEY_EXPOSURE = "exposure"
    private const val KEY_HIGHLIGHT_WIDTH = "highlight_width_dp"
    private const val KEY_HIGHLIGHT_BLUR = "highlight_blur_dp"
    private const val KEY_HIGHLIGHT_ALPHA = "highlight_alpha"
    private const val KEY_SHADOW_RADIUS = "shadow_radius_dp"
    private const val KEY_SHADOW_ALPHA = "shadow_alpha"
    private const val KEY_INNER_RADIUS = "inner_shadow_radius_dp"
    private const val KEY_INNER_ALPHA = "inner_shadow_alpha"

    /**
     * Arguments left out take createParams' defaults. Every preset value here lies inside load's
     * clamp ranges: refraction reaches 32, contrast 1.5 and shadow 24, all at or under their
     * limits. So a saved preset reloads unchanged and activePreset still finds it. No preset has
     * blurDp 10, so after reset() no preset matches.
     */
    val presets = listOf(
        GlassPreset(
            "官方底栏",
            "vibrancy · 模糊 4 · 折射 16/32 · 表面 50%，教程里的可读性基线",
            createParams(
                blurDp = 4f,
                refractionDp = 32f,
                refractionHeightDp = 16f,
                highlightWidthDp = 0.5f,
                highlightBlurDp = 0.25f,
                highlightAlpha = 1f,
                shadowRadiusDp = 24f,
            ),
        ),
        GlassPreset(
            "官方滑块",
            "折射 12/16 + 色散，不模糊，表面只留一层薄雾",
            createParams(
                blurDp = 0f,
                refractionDp = 16f,
                refractionHeightDp = 12f,
                surfaceAlpha = 0.08f,
                chromatic = true,
                highlightWidthDp = 0.5f,
                highlightBlurDp = 0.25f,
                highlightAlpha = 1f,
                shadowRadiusDp = 18f,
            ),
        ),
        GlassPreset(
            "通透",
            "关掉模糊，只留折射和 18% 表面，适合彩色封面",
            createParams(
                blurDp = 0f,
                refractionDp = 24f,
                refractionHeightDp = 12f,
                surfaceAlpha = 0.18f,
                saturation = 1.2f,
                highlightWidthDp = 0.5f,
                highlightBlurDp = 0.25f,
                highlightAlpha = 1f,
            ),
        ),
        GlassPreset(
            "高对比",
            "对比度 1.5 + vibrancy，文字从复杂背景上站出来",
            createParams(
                blurDp = 6f,
                refractionDp = 28f,
                refractionHeightDp = 14f,
                surfaceAlpha = 0.42f,
                contrast = 1.5f,
            ),
        ),
        GlassPreset(
            "活力",
            "曝光 +0.4 · 高饱和，彩色背景更跳",
            createParams(
                blurDp = 8f,
                refractionDp = 26f,
                refractionHeightDp = 14f,
                surfaceAlpha = 0.40f,
                contrast = 1.05f,
                exposure = 0.4f,
            ),
        ),
        GlassPreset(
            "棱镜",
            "色散 + 深度效果，边缘出现彩虹位移",
            createParams(
                blurDp = 4f,
                refractionDp = 28f,
                refractionHeightDp = 16f,
                surfaceAlpha = 0.30f,
                chromatic = true,
                depthEffect = true,
                contrast = 1.1f,
                saturation = 1.2f,
            ),
        ),
    )

    /**
     * The default values here match defaults() and load's fallback values. Changing one set
     * without the others changes which state counts as a given preset or the reset state.
     */
    private fun createParams(
        blurDp: Float = 10f,
        refractionDp: Float = 18f,
        refractionHeightDp: Float = 12f,
        surfaceAlpha: Float = 0.5f,
        chromatic: Boolean = false,
        depthEffect: Boolean = false,
        brightness: Float = 0f,
        contrast: Float = 1f,
        saturation: Float = 1.5f,
        exposure: Float = 0f,
        highlightWidthDp: Float = 1f,
        highlightBlurDp: Float = 0.5f,
        highlightAlpha: Float = 0.7f,
        shadowRadiusDp: Float = 14f,
        shadowAlpha: Float = 1f,
        innerShadowRadiusDp: Float = 9f,
        innerShadowAlpha: Float = 1f,
    ): GlassParams = GlassParams(
        blurDp = blurDp,
        refractionDp = refractionDp,
        refractionHeightDp = refractionHeightDp,
        surfaceAlpha = surfaceAlpha,
        chromatic = chromatic,
        depthEffect = depthEffect,
        brightness = brightness,
        contrast = contrast,
        saturation = saturation,
        exposure = exposure,
        highlightWidthDp = highlightWidthDp,
        highlightBlurDp = highlightBlurDp,
        highlightAlpha = highlightAlpha,
        shadowRadiusDp = shadowRadiusDp,
        shadowAlpha = shadowAlpha,
        innerShadowRadiusDp = innerShadowRadiusDp,
        innerShadowAlpha = innerShadowAlpha,
    )

    /**
     * This copies only the 17 tuning values. enabled, goo and degraded are not part of a
     * GlassParams.
     */
    fun current(): GlassParams = GlassParams(
        blurDp = blurDp,
        refractionDp = refractionDp,
        refractionHeightDp = refractionHeightDp,
        surfaceAlpha = surfaceAlpha,
        chromatic = chromatic,
        depthEffect = depthEffect,
        brightness = brightness,
        contrast = contrast,
        saturation = saturation,
        exposure = exposure,
        highlightWidthDp = highlightWidthDp,
        highlightBlurDp = highlightBlurDp,
        highlightAlpha = highlightAlpha,
        shadowRadiusDp = shadowRadiusDp,
        shadowAlpha = shadowAlpha,
        innerShadowRadiusDp = innerShadowRadiusDp,
        innerShadowAlpha = innerShadowAlpha,
    )

    /**
     * It assigns every field first and then calls save once. The write therefore also stores the
     * current enabled and goo values. Before load has run, the values change only in memory.
     */
    fun apply(params: GlassParams) {
        blurDp = params.blurDp
        refractionDp = params.refractionDp
        refractionHeightDp = params.refractionHeightDp
        surfaceAlpha = params.surfaceAlpha
        chromatic = params.chromatic
        depthEffect = params.depthEffect
        brightness = params.brightness
        contrast = params.contrast
        saturation = params.saturation
        exposure = params.exposure
        highlightWidthDp = params.highlightWidthDp
        highlightBlurDp = params.highlightBlurDp
        highlightAlpha = params.highlightAlpha
        shadowRadiusDp = params.shadowRadiusDp
        shadowAlpha = params.shadowAlpha
        innerShadowRadiusDp = params.innerShadowRadiusDp
        innerShadowAlpha = params.innerShadowAlpha
        save()
    }

    /**
     * Builds a fresh current() and returns the first preset whose params are == to it, or null if
     * none is. With float fields, nudging any slider even slightly away from a preset value makes
     * this return null.
     */
    fun activePreset(): GlassPreset? = presets.firstOrNull { it.params == current() }

    /** 高光：宽度、虚化、透明度取当前参数，样式为默认。 */
    fun highlight(): Highlight = Highlight(
        width = highlightWidthDp.dp,
        blurRadius = highlightBlurDp.dp,
        alpha = highlightAlpha,
        style = HighlightStyle.Default,
    )

    /** 外阴影：半径为当前半径加 extraRadius，alpha=shadowAlpha */
    fun shadow(color: Color, extraRadius: Dp = 0.dp): Shadow = Shadow(
        radius = shadowRadiusDp.dp + extraRadius,
        color = color, alpha = shadowAlpha,
    )

    /** 内阴影：厚度 radius=innerShadowRadiusDp */
    fun innerShadow(color: Color): InnerShadow = InnerShadow(
        radius = innerShadowRadiusDp.dp,
        color = color, alpha = innerShadowAlpha,
    )

    /**
     * 低端机判定：isLowRamDevice 或 memoryClass < 140 视为低端。
     */
    private fun detectDegraded(context: Context): Boolean {
        // If the service is missing or is not an ActivityManager, the device counts as not
        // degraded.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        // memoryClass is the per-app heap limit in megabytes. A device reporting 128 is degraded,
        // and one reporting 192 is not unless it is also flagged as a low-RAM device.
        return activityManager.isLowRamDevice || activityManager.memoryClass < 140
    }

    /**
     * The first call fills every field; later calls return at once. Callers should run it before
     * showing any glass UI, because until then the fields hold their initial values and saves are
     * dropped.
     */
    fun load(context: Context) {
        if (prefs != null) return
        // It uses the application context, so this process-wide object never keeps an Activity
        // alive through prefs.
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = sp
        // This is computed once per process; later configuration changes do not recompute it.
        degraded = detectDegraded(context.applicationContext)
        // 开关两项不随版本迁移。
        enabled = sp.getBoolean(KEY_ENABLED, false)
        // Both toggles are read before the version check, so the migration path below keeps the
        // user's on/off choices.
        goo = sp.getBoolean(KEY_GOO, false)

        // 数值参数按版本迁移：旧版本的数值整体重置到默认。
        val storedVersion = sp.getInt(KEY_VERSION, 1)
        // Example: a file written by version 1 reads 1 here, 1 < 2, so defaults() runs. save then
        // stores version 2 and the kept toggles, and the stored floats are never read.
        if (storedVersion < PARAMS_VERSION) {
            // 重置到默认并写入新版本号。
            defaults()
            // This writes PARAMS_VERSION, so the next launch takes the normal path below.
            save()
            return
        }

        // 参数范围夹限，兜住 prefs 中的越界值。
        blurDp = sp.getFloat(KEY_BLUR, 10f).coerceIn(0f, 24f)
        refractionDp = sp.getFloat(KEY_REFRACTION, 18f).coerceIn(0f, 32f)
        refractionHeightDp = sp.getFloat(KEY_REFRACTION_HEIGHT, 12f).coerceIn(0f, 24f)
        surfaceAlpha = sp.getFloat(KEY_SURFACE, 0.5f).coerceIn(0f, 1f)
        chromatic = sp.getBoolean(KEY_CHROMATIC, false)
        depthEffect = sp.getBoolean(KEY_DEPTH, false)
        brightness = sp.getFloat(KEY_BRIGHTNESS, 0f).coerceIn(-0.2f, 0.2f)
        contrast = sp.getFloat(KEY_CONTRAST, 1f).coerceIn(0.5f, 1.5f)
        saturation = sp.getFloat(KEY_SATURATION, 1.5f).coerceIn(0f, 2f)
        exposure = sp.getFloat(KEY_EXPOSURE, 0f).coerceIn(-1.5f, 1.5f)
        highlightWidthDp = sp.getFloat(KEY_HIGHLIGHT_WIDTH, 1f).coerceIn(0f, 3f)
        highlightBlurDp = sp.getFloat(KEY_HIGHLIGHT_BLUR, 0.5f).coerceIn(0f, 4f)
        highlightAlpha = sp.getFloat(KEY_HIGHLIGHT_ALPHA, 0.7f).coerceIn(0f, 1f)
        shadowRadiusDp = sp.getFloat(KEY_SHADOW_RADIUS, 14f).coerceIn(0f, 40f)
        shadowAlpha = sp.getFloat(KEY_SHADOW_ALPHA, 1f).coerceIn(0f, 1f)
        innerShadowRadiusDp = sp.getFloat(KEY_INNER_RADIUS, 9f).coerceIn(0f, 20f)
        innerShadowAlpha = sp.getFloat(KEY_INNER_ALPHA, 1f).coerceIn(0f, 1f)
    }

    /**
     * 值与当前不同时才写入并持久化。
     */
    fun applyEnabled(value: Boolean) {
        // Returning early when nothing changed avoids a preferences write, for example when the
        // same value is selected again.
        if (enabled == value) return
        enabled = value
        save()
    }

    fun applyGoo(value: Boolean) {
        if (goo == value) return
        goo = value
        save()
    }

    /**
     * It always writes the full set of keys plus the version, so one call is enough after changing
     * any field.
     */
    fun save() {
        val sp = prefs ?: return
        // Editor.apply updates the in-memory preferences at once and writes to disk in the
        // background.
        sp.edit()
            .putInt(KEY_VERSION, PARAMS_VERSION)
            .putBoolean(KEY_ENABLED, enabled)
            .putBoolean(KEY_GOO, goo)
            .putFloat(KEY_BLUR, blurDp)
            .putFloat(KEY_REFRACTION, refractionDp)
            .putFloat(KEY_REFRACTION_HEIGHT, refractionHeightDp)
            .putFloat(KEY_SURFACE, surfaceAlpha)
            .putBoolean(KEY_CHROMATIC, chromatic)
            .putBoolean(KEY_DEPTH, depthEffect)
            .putFloat(KEY_BRIGHTNESS, brightness)
            .putFloat(KEY_CONTRAST, contrast)
            .putFloat(KEY_SATURATION, saturation)
            .putFloat(KEY_EXPOSURE, exposure)
            .putFloat(KEY_HIGHLIGHT_WIDTH, highlightWidthDp)
            .putFloat(KEY_HIGHLIGHT_BLUR, highlightBlurDp)
            .putFloat(KEY_HIGHLIGHT_ALPHA, highlightAlpha)
            .putFloat(KEY_SHADOW_RADIUS, shadowRadiusDp)
            .putFloat(KEY_SHADOW_ALPHA, shadowAlpha)
            .putFloat(KEY_INNER_RADIUS, innerShadowRadiusDp)
            .putFloat(KEY_INNER_ALPHA, innerShadowAlpha)
            .apply()
    }

    /** 恢复默认参数，并持久化 */
    fun reset() {
        // enabled, goo and degraded keep their values; only the tuning values go back to defaults
        // before the write.
        defaults()
        save()
    }

    /** 数值参数重置到默认（同时供 reset() 和 load 的版本迁移使用，不触 enabled/goo/degraded）。 */
    private fun defaults() {
        // These values must stay in line with createParams' defaults and load's fallback values.
        // They are what reset() and the version migration produce.
        blurDp = 10f
        refractionDp = 18f
        refractionHeightDp = 12f
        surfaceAlpha = 0.5f
        chromatic = false
        depthEffect = false
        brightness = 0f
        contrast = 1f
        saturation = 1.5f
        exposure = 0f
        highlightWidthDp = 1f
        highlightBlurDp = 0.5f
        highlightAlpha = 0.7f
        shadowRadiusDp = 14f
        shadowAlpha = 1f
        innerShadowRadiusDp = 9f
        innerShadowAlpha = 1f
    }
}
