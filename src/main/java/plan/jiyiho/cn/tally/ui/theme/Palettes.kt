/*
 * Holds fixed light and dark Scheme palettes for the "google", "material_you" and "ios27" themes
 * and picks one by theme name and dark flag, with any other name falling to DarkScheme or
 * LightScheme. For "material_you" on Android 12 (API 31) and later, the Context overload instead
 * builds a scheme from the system's wallpaper-based dynamic ColorScheme. That scheme maps M3 roles
 * onto Scheme slots and keeps the static material_you values for slots M3 lacks. Composables reach
 * this through rememberSchemeFor, which recomputes only when the context, theme name or dark flag
 * changes. Each palette defined here fills the same slots: opaque base colors plus translucent
 * glass, scrim and shadow colors whose alpha sits in the top byte.
 */
package plan.jiyiho.cn.tally.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** google palette, light/dark. */
private val GoogleLightScheme = Scheme(
    paper = Color(0xFFF8FAFD),
    surface = Color(0xFFFFFFFF),
    surfaceRaised = Color(0xFFFFFFFF),
    ink = Color(0xFF1F1F1F),
    inkSecondary = Color(0xFF5F6368),
    inkTertiary = Color(0xFF80868B),
    violet = Color(0xFF0B57D0),
    violetSoft = Color(0xFFD3E3FD),
    violetBg = Color(0xFFE8F0FE),
    violetDeep = Color(0xFF0842A0),
    positive = Color(0xFF146C2E),
    positiveBg = Color(0xFFE6F4EA),
    expense = Color(0xFFB3261E),
    expenseBg = Color(0xFFFCE8E6),
    warning = Color(0xFF8F5000),
    warningBg = Color(0xFFFEF7E0),
    border = Color(0xFFDADCE0),
    divider = Color(0xFFE8EAED),
    glass = Color(0xC7F8FAFD),
    glassBorder = Color(0x99FFFFFF),
    scrim = Color(0x571F1F1F),
    onAccent = Color(0xFFFFFFFF),
    tabShadow = Color(0x1F1F1F1F),
    fabShadow = Color(0x6B0B57D0),
)

/**
 * Colors are ARGB with alpha in the top byte. glass here is 0xC2, which is
 * 194/255 ≈ 0.76, and 0xC7 in light is 199/255 ≈ 0.78. These are the same opacities
 * wallpaperScheme applies.
 */
private val GoogleDarkScheme = Scheme(
    paper = Color(0xFF131314),
    surface = Color(0xFF1E1F20),
    surfaceRaised = Color(0xFF282A2C),
    ink = Color(0xFFE3E3E3),
    inkSecondary = Color(0xFF9AA0A6),
    inkTertiary = Color(0xFF7F858B),
    violet = Color(0xFFA8C7FA),
    violetSoft = Color(0xFF1F3A5F),
    violetBg = Color(0xFF0E2A47),
    violetDeep = Color(0xFFD3E3FD),
    positive = Color(0xFF6DD58C),
    positiveBg = Color(0xFF0F2E1D),
    expense = Color(0xFFF2B8B5),
    expenseBg = Color(0xFF3B1219),
    warning = Color(0xFFFDD663),
    warningBg = Color(0xFF3D2E00),
    border = Color(0xFF3C4043),
    divider = Color(0xFF2A2D30),
    glass = Color(0xC2131314),
    glassBorder = Color(0x14FFFFFF),
    scrim = Color(0x85000000),
    onAccent = Color(0xFF062E6F),
    tabShadow = Color(0x66000000),
    fabShadow = Color(0x5CA8C7FA),
)

/** material_you palette. */
private val MaterialYouLightScheme = Scheme(
    paper = Color(0xFFFEF7FF),
    surface = Color(0xFFFFFFFF),
    surfaceRaised = Color(0xFFF7F2FA),
    ink = Color(0xFF1D1B20),
    inkSecondary = Color(0xFF49454F),
    inkTertiary = Color(0xFF79747E),
    violet = Color(0xFF6750A4),
    violetSoft = Color(0xFFEADDFF),
    violetBg = Color(0xFFF3EDF7),
    violetDeep = Color(0xFF4F378B),
    positive = Color(0xFF386A20),
    positiveBg = Color(0xFFE8F5E9),
    expense = Color(0xFFB3261E),
    expenseBg = Color(0xFFF9DEDC),
    warning = Color(0xFF7D5700),
    warningBg = Color(0xFFFFF0CC),
    border = Color(0xFFCAC4D0),
    divider = Color(0xFFE7E0EC),
    glass = Color(0xC7FEF7FF),
    glassBorder = Color(0x99FFFFFF),
    scrim = Color(0x571D1B20),
    onAccent = Color(0xFFFFFFFF),
    tabShadow = Color(0x1F1D1B20),
    fabShadow = Color(0x6B6750A4),
)

/**
 * Dark counterpart of the material_you palette. It is also the base that wallpaperScheme copies in
 * dark mode, so its positive, positiveBg, warning, warningBg, scrim and tabShadow stay in use even
 * when dynamic color is active.
 */
private val MaterialYouDarkScheme = Scheme(
    paper = Color(0xFF141218),
    surface = Color(0xFF1D1B20),
    surfaceRaised = Color(0xFF2B2930),
    ink = Color(0xFFE6E0E9),
    inkSecondary = Color(0xFFCAC4D0),
    inkTertiary = Color(0xFF938F99),
    violet = Color(0xFFD0BCFF),
    violetSoft = Color(0xFF4F378B),
    violetBg = Color(0xFF2B2930),
    violetDeep = Color(0xFFEADDFF),
    positive = Color(0xFF9CD67D),
    positiveBg = Color(0xFF1B3A17),
    expense = Color(0xFFF2B8B5),
    expenseBg = Color(0xFF601410),
    warning = Color(0xFFFFD27D),
    warningBg = Color(0xFF3B2F00),
    border = Color(0xFF49454F),
    divider = Color(0xFF332D41),
    glass = Color(0xC2141218),
    glassBorder = Color(0x14FFFFFF),
    scrim = Color(0x85000000),
    onAccent = Color(0xFF1D1B20),
    tabShadow = Color(0x66000000),
    fabShadow = Color(0x5CD0BCFF),
)

/** ios27 palette. */
private val Ios27LightScheme = Scheme(
    paper = Color(0xFFF2F2F7),
    surface = Color(0xFFFFFFFF),
    surfaceRaised = Color(0xFFFFFFFF),
    ink = Color(0xFF1C1C1E),
    inkSecondary = Color(0xFF8E8E93),
    inkTertiary = Color(0xFFAEAEB2),
    violet = Color(0xFF007AFF),
    violetSoft = Color(0xFFD6E9FF),
    violetBg = Color(0xFFEAF3FF),
    violetDeep = Color(0xFF0051D5),
    positive = Color(0xFF248A3D),
    positiveBg = Color(0xFFE9F8EE),
    expense = Color(0xFFD70015),
    expenseBg = Color(0xFFFFEBEE),
    warning = Color(0xFFB25000),
    warningBg = Color(0xFFFFF4E5),
    border = Color(0xFFD1D1D6),
    divider = Color(0xFFE5E5EA),
    glass = Color(0xC7F2F2F7),
    glassBorder = Color(0x99FFFFFF),
    scrim = Color(0x571C1C1E),
    onAccent = Color(0xFFFFFFFF),
    tabShadow = Color(0x1F1C1C1E),
    fabShadow = Color(0x6B007AFF),
)

/**
 * Unlike the other dark palettes, paper is pure black, onAccent is white, and glassBorder uses
 * alpha 0x1F (31/255 ≈ 0.12) rather than 0x14 (20/255 ≈ 0.08).
 */
private val Ios27DarkScheme = Scheme(
    paper = Color(0xFF000000),
    surface = Color(0xFF1C1C1E),
    surfaceRaised = Color(0xFF2C2C2E),
    ink = Color(0xFFFFFFFF),
    inkSecondary = Color(0xFF98989F),
    inkTertiary = Color(0xFF6C6C70),
    violet = Color(0xFF0A84FF),
    violetSoft = Color(0xFF0B2B4D),
    violetBg = Color(0xFF0B2545),
    violetDeep = Color(0xFF6CB4FF),
    positive = Color(0xFF30D158),
    positiveBg = Color(0xFF102A18),
    expense = Color(0xFFFF453A),
    expenseBg = Color(0xFF3A1512),
    warning = Color(0xFFFF9F0A),
    warningBg = Color(0xFF33230A),
    border = Color(0xFF38383A),
    divider = Color(0xFF2C2C2E),
    glass = Color(0xC2000000),
    glassBorder = Color(0x1FFFFFFF),
    scrim = Color(0x85000000),
    onAccent = Color(0xFFFFFFFF),
    tabShadow = Color(0x66000000),
    fabShadow = Color(0x5C0A84FF),
)

/** The theme's static light or dark scheme. */
fun schemeFor(colorTheme: String, dark: Boolean): Scheme = when (colorTheme) {
    "google" -> if (dark) GoogleDarkScheme else GoogleLightScheme
    "material_you" -> if (dark) MaterialYouDarkScheme else MaterialYouLightScheme
    "ios27" -> if (dark) Ios27DarkScheme else Ios27LightScheme
    else -> if (dark) DarkScheme else LightScheme
}

/**
 * The theme's scheme with wallpaper-derived dynamic color for "material_you" on
 * API 31+. Falls back to the static [schemeFor] below API 31, or if dynamic-color
 * resolution throws.
 */
fun schemeFor(context: Context, colorTheme: String, dark: Boolean): Scheme {
    // Only material_you uses dynamic color, and the dynamic scheme functions exist only from
    // Android 12 (API 31, VERSION_CODES.S). Every other case takes the static palette, for example
    // ("google", dark) on any API or ("material_you", light) on API 30.
    if (colorTheme != "material_you" || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // Delegates to the two-argument overload, which also covers unknown theme names by
        // returning DarkScheme or LightScheme.
        return schemeFor(colorTheme, dark)
    }
    // The try is used as an expression. Success yields the M3 ColorScheme, while the catch returns
    // from the whole function, so dynamic is always assigned when execution reaches the mapping.
    val dynamic = try {
        // Only the dark flag picks the dynamic variant; the system night mode is not consulted
        // here.
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } catch (e: Throwable) {
        // Any Throwable, including Errors, is caught and answered with the static material_you
        // palette for the same dark flag instead of propagating to the caller.
        return schemeFor(colorTheme, dark)
    }
    // Overlays the wallpaper roles on the static palette. In dark mode, for example, paper becomes
    // cs.background, surface becomes surfaceContainerLow, and glass becomes that background at
    // alpha 0.76.
    return wallpaperScheme(dynamic, dark)
}

/**
 * Composable wrapper that remembers [schemeFor] keyed on the current context,
 * theme and dark flag.
 */
@Composable
fun rememberSchemeFor(colorTheme: String, dark: Boolean): Scheme {
    // The context read here comes from the nearest CompositionLocal provider, and its identity is
    // part of the remember key below.
    val context = LocalContext.current
    // A change to any of the three keys reruns schemeFor. Otherwise the same Scheme instance is
    // returned on every recomposition, so the dynamic-color lookup and mapping are not repeated.
    return remember(context, colorTheme, dark) { schemeFor(context, colorTheme, dark) }
}

/** Map the dynamic-color M3 scheme onto the Scheme slots. */
private fun wallpaperScheme(cs: ColorScheme, dark: Boolean): Scheme {
    // M3 ColorScheme has no success or warn roles, so positive, positiveBg, warning and
    // warningBg keep the static material_you values from this base.
    val fallback = if (dark) MaterialYouDarkScheme else MaterialYouLightScheme
    // Light uses the lowest container for surface and dark uses the low one, with surfaceRaised
    // one step above. Translucent slots reuse the static palettes' opacities: scrim is 0x57/255
    // ≈ 0.34 and tabShadow 0.12 light, and fabShadow is 0.42/0.36. Dark keeps the static black
    // scrim and tabShadow, so overlays dim the content.
    // glassBorder repeats the static constants.
    return fallback.copy(
        paper = cs.background,
        surface = if (dark) cs.surfaceContainerLow else cs.surfaceContainerLowest,
        surfaceRaised = if (dark) cs.surfaceContainerHigh else cs.surfaceContainerLow,
        ink = cs.onBackground,
        inkSecondary = cs.onSurfaceVariant,
        inkTertiary = cs.outline,
        violet = cs.primary,
        violetSoft = cs.primaryContainer,
        violetBg = cs.secondaryContainer,
        violetDeep = cs.onPrimaryContainer,
        expense = cs.error,
        expenseBg = cs.errorContainer,
        border = cs.outlineVariant,
        divider = cs.outlineVariant.copy(alpha = if (dark) 0.55f else 0.6f),
        glass = cs.background.copy(alpha = if (dark) 0.76f else 0.78f),
        glassBorder = if (dark) Color(0x14FFFFFF) else Color(0x99FFFFFF),
        onAccent = cs.onPrimary,
        scrim = if (dark) fallback.scrim else cs.onBackground.copy(alpha = 0.34f),
        tabShadow = if (dark) fallback.tabShadow else cs.onBackground.copy(alpha = 0.12f),
        fabShadow = cs.primary.copy(alpha = if (dark) 0.36f else 0.42f),
    )
}
