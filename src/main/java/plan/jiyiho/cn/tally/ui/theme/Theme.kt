/*
 * Supplies the app's Compose theme: it maps the custom Scheme onto Material3 colors, sets the
 * app's typography and exposes the active Scheme through LocalScheme. When the requested scheme
 * changes, TallyTheme waits a few frames and screenshots the window with captureWindow. It then
 * swaps the live scheme under an opaque copy of that screenshot and fades the copy out. The
 * rectangle that themeFadeHole publishes in the shared ThemeFadeHole.rect is cleared out of the
 * screenshot, so that area shows the new theme at once. The system bar icons and the Material
 * light/dark base follow bareLight, which switches only after the fade ends.
 */
package plan.jiyiho.cn.tally.ui.theme

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import plan.jiyiho.cn.tally.ui.rememberReducedMotion
import kotlin.coroutines.resume

/**
 * With no provider above, readers get LightScheme. Under TallyTheme they get the shown scheme,
 * which is already the new one while the old screenshot fades out.
 */
val LocalScheme = compositionLocalOf { LightScheme }

val scheme: Scheme @Composable get() = LocalScheme.current

private val base = Typography()

/**
 * Only six Material styles are overridden. Line height is font size times Type.lineBody, so a 20sp
 * size with a factor of 1.5 gives 30sp.
 */
private val AppTypography =
    Typography(
        displaySmall =
            base.displaySmall.copy(
                fontSize = Type.display,
                letterSpacing = Type.trackingDisplay.sp,
                lineHeight = (Type.display.value * Type.lineBody).sp,
            ),
        headlineSmall =
            base.headlineSmall.copy(
                fontSize = Type.h1,
                fontWeight = FontWeight.W600,
                letterSpacing = Type.trackingH1.sp,
            ),
        titleMedium =
            base.titleMedium.copy(
                fontSize = Type.h2,
                fontWeight = FontWeight.W600,
                letterSpacing = Type.trackingH2.sp,
            ),
        bodyMedium =
            base.bodyMedium.copy(
                fontSize = Type.body,
                lineHeight = (Type.body.value * Type.lineBody).sp,
            ),
        bodySmall = base.bodySmall.copy(fontSize = Type.sm),
        labelSmall = base.labelSmall.copy(fontSize = Type.xs),
    )

/**
 * Both branches map the same roles. The dark flag only picks which Material base fills the roles
 * not set here.
 */
private fun materialOf(
    s: Scheme,
    dark: Boolean,
): ColorScheme {
    return if (dark) {
        darkColorScheme(
            primary = s.violet,
            onPrimary = s.onAccent,
            secondary = s.violetDeep,
            onSecondary = s.onAccent,
            background = s.paper,
            onBackground = s.ink,
            surface = s.surface,
            onSurface = s.ink,
            surfaceVariant = s.surfaceRaised,
            onSurfaceVariant = s.inkSecondary,
            error = s.expense,
            onError = s.onAccent,
            outline = s.border,
            outlineVariant = s.divider,
        )
    } else {
        lightColorScheme(
            primary = s.violet,
            onPrimary = s.onAccent,
            secondary = s.violetDeep,
            onSecondary = s.onAccent,
            background = s.paper,
            onBackground = s.ink,
            surface = s.surface,
            onSurface = s.ink,
            surfaceVariant = s.surfaceRaised,
            onSurfaceVariant = s.inkSecondary,
            error = s.expense,
            onError = s.onAccent,
            outline = s.border,
            outlineVariant = s.divider,
        )
    }
}

/**
 * Any theme value other than "dark" or "light" follows the night bit of uiMode, for example
 * UI_MODE_NIGHT_YES gives true.
 */
fun isDarkTheme(
    theme: String,
    uiMode: Int,
): Boolean =
    when (theme) {
        "dark" -> true
        "light" -> false
        else -> (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

private const val THEME_FADE_MS = 240
private val ThemeEase = CubicBezierEasing(0.4f, 0f, 0.15f, 1f)

@Composable
fun TallyTheme(
    dark: Boolean,
    colorTheme: String,
    window: Window?,
    content: @Composable () -> Unit,
) {
    val target = rememberSchemeFor(colorTheme, dark)
    val reduced = rememberReducedMotion()

    // shown is the scheme given to content; it trails target only while a capture is pending.
    val shown = remember { mutableStateOf(target) }
    val frozen = remember { mutableStateOf<ImageBitmap?>(null) }
    // True when the paper color is light (luminance above 0.5). It drives the system bar icons
    // and, inverted, the dark flag for materialOf.
    val bareLight = remember { mutableStateOf(target.paper.luminance() > 0.5f) }
    val fade = remember { Animatable(1f) }

    // Keyed on target, so a newer target cancels a run still in progress and starts over.
    LaunchedEffect(target) {
        // On first composition shown already equals target, so nothing fades.
        if (target == shown.value) return@LaunchedEffect
        // Reduced motion or a missing window skips the screenshot, and the theme swaps at once.
        val snap = if (reduced || window == null) null else {
            // Let three frames pass before reading the window's pixels.
            repeat(3) { withFrameNanos {} }
            captureWindow(window)
        }
        if (snap == null) {
            frozen.value = null
            shown.value = target
            bareLight.value = target.paper.luminance() > 0.5f
        } else {
            // The overlay must be fully opaque and in place before shown changes, so the swap
            // happens out of sight under the old-theme screenshot.
            fade.snapTo(1f)
            frozen.value = snap
            shown.value = target
            withFrameNanos {} // next frame: live content is the new theme, snapshot tops it
            // Alpha goes from 1 to 0 over THEME_FADE_MS with the ThemeEase curve, uncovering the
            // new theme.
            fade.animateTo(0f, tween(THEME_FADE_MS, easing = ThemeEase))
            frozen.value = null
            // Updated only after the overlay is gone, so bar icons and the Material base switch
            // after the fade, not before.
            bareLight.value = target.paper.luminance() > 0.5f
        }
    }

    val view = LocalView.current
    // Runs after every successful composition. Each flag is written only when it differs from the
    // current bar appearance.
    SideEffect {
        window ?: return@SideEffect
        val c = WindowInsetsControllerCompat(window, view)
        if (c.isAppearanceLightStatusBars != bareLight.value) {
            c.isAppearanceLightStatusBars = bareLight.value
        }
        if (c.isAppearanceLightNavigationBars != bareLight.value) {
            c.isAppearanceLightNavigationBars = bareLight.value
        }
    }

    CompositionLocalProvider(LocalScheme provides shown.value) {
        MaterialTheme(
            colorScheme = materialOf(shown.value, !bareLight.value),
            typography = AppTypography,
        ) {
            Box(Modifier.fillMaxSize()) {
                content()
                frozen.value?.let { snap ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Alpha is read inside the layer block, so each animation frame
                                // updates the layer without recomposing this content.
                                alpha = fade.value
                                // Offscreen compositing keeps BlendMode.Clear inside this layer:
                                // it clears only the screenshot pixels, and the live content
                                // beneath shows through.
                                compositingStrategy = CompositingStrategy.Offscreen
                            },
                    ) {
                        Image(
                            bitmap = snap,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                        )
                        // Cut a transparent hole over the rect reported by Modifier.themeFadeHole
                        // so the live content shows through there.
                        ThemeFadeHole.rect?.let { hole ->
                            Canvas(Modifier.fillMaxSize()) {
                                // The color is ignored under Clear; only the rect's position and
                                // size matter.
                                drawRect(
                                    color = Color.Black,
                                    topLeft = hole.topLeft,
                                    size = hole.size,
                                    blendMode = BlendMode.Clear,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * All callers share the one ThemeFadeHole.rect, so the last element to report its position wins.
 * Disposing clears the rect, so no hole is cut for an element that is gone.
 */
fun Modifier.themeFadeHole(): Modifier =
    this
        .composed {
            DisposableEffect(Unit) { onDispose { ThemeFadeHole.rect = null } }
            // boundsInWindow gives window coordinates, the same space as the full-window
            // screenshot drawn with FillBounds.
            onGloballyPositioned { ThemeFadeHole.rect = it.boundsInWindow() }
        }

// Screenshot the whole window via PixelCopy (hardware-rendered surfaces included) —
// null on API < 26 or any failure, which makes the caller skip cross-fading.
private suspend fun captureWindow(window: Window): ImageBitmap? =
    suspendCancellableCoroutine { cont ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // With no PixelCopy before API 26, the caller swaps the theme without a fade.
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        val w = window.decorView.width
        val h = window.decorView.height
        // A decor view not yet laid out has zero size, and createBitmap would fail, so it yields
        // null.
        if (w <= 0 || h <= 0) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        // The bitmap matches the decor view size, so FillBounds draws it back one to one.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(
                window,
                bmp,
                { result ->
                    if (cont.isActive) cont.resume(if (result == PixelCopy.SUCCESS) bmp.asImageBitmap() else null)
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (t: Throwable) {
            // If the request throws, the result is null too, so the theme swaps at once.
            cont.resume(null)
        }
    }
