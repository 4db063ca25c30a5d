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
    background = Color(0xFFF8FAFD),
    surface = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1F1F1F),
    textSub = Color(0xFF5F6368),
    outline = Color(0xFF80868B),
    primary = Color(0xFF0B57D0),
    primaryContainer = Color(0xFFD3E3FD),
    secondaryContainer = Color(0xFFE8F0FE),
    onPrimaryContainer = Color(0xFF0842A0),
    success = Color(0xFF146C2E),
    successContainer = Color(0xFFE6F4EA),
    danger = Color(0xFFB3261E),
    dangerContainer = Color(0xFFFCE8E6),
    warn = Color(0xFF8F5000),
    warnContainer = Color(0xFFFEF7E0),
    outlineVariant = Color(0xFFDADCE0),
    surfaceContainerLow = Color(0xFFE8EAED),
    surfaceContainerLowest = Color(0xC7F8FAFD),
    scrim = Color(0x99FFFFFF),
    dotSoft = Color(0x571F1F1F),
    onPrimary = Color(0xFFFFFFFF),
    dotHi = Color(0x1F1F1F1F),
    dotAccent = Color(0x6B0B57D0),
)

/**
 * Colors are ARGB with alpha in the top byte. surfaceContainerLowest here is 0xC2, which is
 * 194/255 ≈ 0.76, and 0xC7 in light is 199/255 ≈ 0.78. These are the same opacities
 * wallpaperScheme applies.
 */
private val GoogleDarkScheme = Scheme(
    background = Color(0xFF131314),
    surface = Color(0xFF1E1F20),
    surfaceContainer = Color(0xFF282A2C),
    onBackground = Color(0xFFE3E3E3),
    textSub = Color(0xFF9AA0A6),
    outline = Color(0xFF7F858B),
    primary = Color(0xFFA8C7FA),
    primaryContainer = Color(0xFF1F3A5F),
    secondaryContainer = Color(0xFF0E2A47),
    onPrimaryContainer = Color(0xFFD3E3FD),
    success = Color(0xFF6DD58C),
    successContainer = Color(0xFF0F2E1D),
    danger = Color(0xFFF2B8B5),
    dangerContainer = Color(0xFF3B1219),
    warn = Color(0xFFFDD663),
    warnContainer = Color(0xFF3D2E00),
    outlineVariant = Color(0xFF3C4043),
    surfaceContainerLow = Color(0xFF2A2D30),
    surfaceContainerLowest = Color(0xC2131314),
    scrim = Color(0x14FFFFFF),
    dotSoft = Color(0x85000000),
    onPrimary = Color(0xFF062E6F),
    dotHi = Color(0x66000000),
    dotAccent = Color(0x5CA8C7FA),
)

/** material_you palette. */
private val MaterialYouLightScheme = Scheme(
    background = Color(0xFFFEF7FF),
    surface = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFF7F2FA),
    onBackground = Color(0xFF1D1B20),
    textSub = Color(0xFF49454F),
    outline = Color(0xFF79747E),
    primary = Color(0xFF6750A4),
    primaryContainer = Color(0xFFEADDFF),
    secondaryContainer = Color(0xFFF3EDF7),
    onPrimaryContainer = Color(0xFF4F378B),
    success = Color(0xFF386A20),
    successContainer = Color(0xFFE8F5E9),
    danger = Color(0xFFB3261E),
    dangerContainer = Color(0xFFF9DEDC),
    warn = Color(0xFF7D5700),
    warnContainer = Color(0xFFFFF0CC),
    outlineVariant = Color(0xFFCAC4D0),
    surfaceContainerLow = Color(0xFFE7E0EC),
    surfaceContainerLowest = Color(0xC7FEF7FF),
    scrim = Color(0x99FFFFFF),
    dotSoft = Color(0x571D1B20),
    onPrimary = Color(0xFFFFFFFF),
    dotHi = Color(0x1F1D1B20),
    dotAccent = Color(0x6B6750A4),
)

private val MaterialYouDarkScheme = Scheme(
    background = Color(0xFF141218),
    surface = Color(0xFF1D1B20),
    surfaceContainer = Color(0xFF2B2930),
    onBackground = Color(0xFFE6E0E9),
    textSub = Color(0xFFCAC4D0),
    outline = Color(0xFF938F99),
    primary = Color(0xFFD0BCFF),
    primaryContainer = Color(0xFF4F378B),
    secondaryContainer = Color(0xFF2B2930),
    onPrimaryContainer = Color(0xFFEADDFF),
    success = Color(0xFF9CD67D),
    successContainer = Color(0xFF1B3A17),
    danger = Color(0xFFF2B8B5),
    dangerContainer = Color(0xFF601410),
    warn = Color(0xFFFFD27D),
    warnContainer = Color(0xFF3B2F00),
    outlineVariant = Color(0xFF49454F),
    surfaceContainerLow = Color(0xFF332D41),
    surfaceContainerLowest = Color(0xC2141218),
    scrim = Color(0x14FFFFFF),
    dotSoft = Color(0x85000000),
    onPrimary = Color(0xFF1D1B20),
    dotHi = Color(0x66000000),
    dotAccent = Color(0x5CD0BCFF),
)

/** ios27 palette. */
private val Ios27LightScheme = Scheme(
    background = Color(0xFFF2F2F7),
    surface = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1C1C1E),
    textSub = Color(0xFF8E8E93),
    outline = Color(0xFFAEAEB2),
    primary = Color(0xFF007AFF),
    primaryContainer = Color(0xFFD6E9FF),
    secondaryContainer = Color(0xFFEAF3FF),
    onPrimaryContainer = Color(0xFF0051D5),
    success = Color(0xFF248A3D),
    successContainer = Color(0xFFE9F8EE),
    danger = Color(0xFFD70015),
    dangerContainer = Color(0xFFFFEBEE),
    warn = Color(0xFFB25000),
    warnContainer = Color(0xFFFFF4E5),
    outlineVariant = Color(0xFFD1D1D6),
    surfaceContainerLow = Color(0xFFE5E5EA),
    surfaceContainerLowest = Color(0xC7F2F2F7),
    scrim = Color(0x99FFFFFF),
    dotSoft = Color(0x571C1C1E),
    onPrimary = Color(0xFFFFFFFF),
    dotHi = Color(0x1F1C1C1E),
    dotAccent = Color(0x6B007AFF),
)

private val Ios27DarkScheme = Scheme(
    background = Color(0xFF000000),
    surface = Color(0xFF1C1C1E),
    surfaceContainer = Color(0xFF2C2C2E),
    onBackground = Color(0xFFFFFFFF),
    textSub = Color(0xFF98989F),
    outline = Color(0xFF6C6C70),
    primary = Color(0xFF0A84FF),
    primaryContainer = Color(0xFF0B2B4D),
    secondaryContainer = Color(0xFF0B2545),
    onPrimaryContainer = Color(0xFF6CB4FF),
    success = Color(0xFF30D158),
    successContainer = Color(0xFF102A18),
    danger = Color(0xFFFF453A),
    dangerContainer = Color(0xFF3A1512),
    warn = Color(0xFFFF9F0A),
    warnContainer = Color(0xFF33230A),
    outlineVariant = Color(0xFF38383A),
    surfaceContainerLow = Color(0xFF2C2C2E),
    surfaceContainerLowest = Color(0xC2000000),
    scrim = Color(0x1FFFFFFF),
    dotSoft = Color(0x85000000),
    onPrimary = Color(0xFFFFFFFF),
    dotHi = Color(0x66000000),
    dotAccent = Color(0x5C0A84FF),
)

/** The theme's static light or dark scheme. */
fun schemeFor(colorTheme: String, dark: Boolean): Scheme = when (colorTheme) {
    "google" -> if (dark) GoogleDarkScheme else GoogleLightScheme
    "material_you" -> if (dark) MaterialYouDarkScheme else MaterialYouLightScheme
    "ios27" -> if (dark) Ios27DarkScheme else Ios27LightScheme
    else -> if (dark) darkScheme else lightScheme
}

/**
 * The theme's scheme with wallpaper-derived dynamic color for "material_you" on
 * API 31+. Falls back to the static [schemeFor] below API 31, or if dynamic-color
 * resolution throws.
 */
fun schemeFor(context: Context, colorTheme: String, dark: Boolean): Scheme {
    // Dynamic color exists only from API 31 (S), and only material_you uses it. Every other theme,
    // including unknown names, gets the static scheme, so the dynamic calls never run on older
    // devices.
    if (colorTheme != "material_you" || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        return schemeFor(colorTheme, dark)
    }
    // The dynamic lookups read wallpaper colors through the context. Any throwable here falls back
    // to the static palette instead of failing theme setup.
    val dynamic = try {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } catch (e: Throwable) {
        // This return exits schemeFor itself, so dynamic is only assigned on success.
        return schemeFor(colorTheme, dark)
    }
    return wallpaperScheme(dynamic, dark)
}

/**
 * Composable wrapper that remembers [schemeFor] keyed on the current context,
 * theme and dark flag.
 */
@Composable
fun rememberSchemeFor(colorTheme: String, dark: Boolean): Scheme {
    val context = LocalContext.current
    // Keys are context, theme and dark flag. Recomposition reuses the cached Scheme, and a change
    // to any key, such as a new context, reruns the dynamic lookup.
    return remember(context, colorTheme, dark) { schemeFor(context, colorTheme, dark) }
}

/** Map the dynamic-color M3 scheme onto the Scheme slots. */
private fun wallpaperScheme(cs: ColorScheme, dark: Boolean): Scheme {
    // M3 ColorScheme has no success or warn roles, so success, successContainer, warn and
    // warnContainer keep the static material_you values from this base.
    val fallback = if (dark) MaterialYouDarkScheme else MaterialYouLightScheme
    // Light uses the lowest container for surface and dark uses the low one, with surfaceContainer
    // one step above. Translucent slots reuse the static palettes' opacities: dotSoft is 0x57/255
    // ≈ 0.34 light and 0x85/255 ≈ 0.52 dark, dotHi is 0.12/0.4, and dotAccent is 0.42/0.36. Scrim
    // repeats the static constants.
    return fallback.copy(
        background = cs.background,
        surface = if (dark) cs.surfaceContainerLow else cs.surfaceContainerLowest,
        surfaceContainer = if (dark) cs.surfaceContainerHigh else cs.surfaceContainerLow,
        onBackground = cs.onBackground,
        textSub = cs.onSurfaceVariant,
        outline = cs.outline,
        primary = cs.primary,
        primaryContainer = cs.primaryContainer,
        secondaryContainer = cs.secondaryContainer,
        onPrimaryContainer = cs.onPrimaryContainer,
        danger = cs.error,
        dangerContainer = cs.errorContainer,
        outlineVariant = cs.outlineVariant,
        surfaceContainerLow = cs.outlineVariant.copy(alpha = if (dark) 0.55f else 0.6f),
        surfaceContainerLowest = cs.background.copy(alpha = if (dark) 0.76f else 0.78f),
        scrim = if (dark) Color(0x14FFFFFF) else Color(0x99FFFFFF),
        onPrimary = cs.onPrimary,
        dotSoft = cs.onBackground.copy(alpha = if (dark) 0.52f else 0.34f),
        dotHi = cs.onBackground.copy(alpha = if (dark) 0.4f else 0.12f),
        dotAccent = cs.primary.copy(alpha = if (dark) 0.36f else 0.42f),
    )
}
