/*
 * Defines the light and dark color palettes as two Scheme values visible only inside this module.
 * Both fill every Scheme role, so code can switch between them without other changes. Each color
 * is a 32-bit ARGB literal whose top byte is alpha. Most colors are opaque, but glass,
 * glassBorder, scrim and both shadows are partly transparent; for example, glassBorder's 0x99
 * alpha is 153/255, about 60% opacity.
 */
package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 亮 / 暗两套色板。
 */
internal val LightScheme =
    Scheme(
        paper = Color(0xFFF7F6F2),
        surface = Color(0xFFFFFFFF),
        surfaceRaised = Color(0xFFFFFFFF),
        ink = Color(0xFF20211F),
        inkSecondary = Color(0xFF85867F),
        inkTertiary = Color(0xFFA6A69F),
        violet = Color(0xFF7567C9),
        violetSoft = Color(0xFFDCD7F3),
        violetBg = Color(0xFFF0EDFF),
        violetDeep = Color(0xFF5749A6),
        positive = Color(0xFF347B63),
        positiveBg = Color(0xFFE7F0EA),
        expense = Color(0xFFC66E61),
        expenseBg = Color(0xFFF8EAE7),
        warning = Color(0xFFC49A52),
        warningBg = Color(0xFFF7F0E2),
        border = Color(0xFFDCD9D0),
        divider = Color(0xFFEAE8E1),
        glass = Color(0xC7F7F6F2),
        glassBorder = Color(0x99FFFFFF),
        scrim = Color(0x5720211F),
        onAccent = Color(0xFFFFFFFF),
        tabShadow = Color(0x1F20211F),
        fabShadow = Color(0x6B7567C9),
    )

/**
 * Unlike the light set, onAccent here equals paper instead of white, and scrim is plain black at
 * partial alpha.
 */
internal val DarkScheme =
    Scheme(
        paper = Color(0xFF16171A),
        surface = Color(0xFF1E2024),
        surfaceRaised = Color(0xFF24272C),
        ink = Color(0xFFECEAE4),
        inkSecondary = Color(0xFF9D9D97),
        inkTertiary = Color(0xFF74746F),
        violet = Color(0xFFA394F0),
        violetSoft = Color(0xFF3A3560),
        violetBg = Color(0xFF262338),
        violetDeep = Color(0xFFC4B9FF),
        positive = Color(0xFF6FBB98),
        positiveBg = Color(0xFF1F2D28),
        expense = Color(0xFFE08B7C),
        expenseBg = Color(0xFF33231F),
        warning = Color(0xFFD9B877),
        warningBg = Color(0xFF302A1D),
        border = Color(0xFF33373D),
        divider = Color(0xFF2A2D32),
        glass = Color(0xC216171A),
        glassBorder = Color(0x14FFFFFF),
        scrim = Color(0x85000000),
        onAccent = Color(0xFF16171A),
        tabShadow = Color(0x66000000),
        fabShadow = Color(0x5CA394F0),
    )
