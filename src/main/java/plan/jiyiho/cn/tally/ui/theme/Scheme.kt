package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 调色板，按设计语义起名：
 *  - backgrounds：paper / surface / surfaceRaised 三档
 *  - foregrounds：ink / inkSecondary / inkTertiary
 *  - accent：violet / violetSoft / violetBg / violetDeep
 *  - semantic：positive（收入/结余正）、expense（支出）、warning（注意）—— 各带一份 bg
 *  - border / divider：描边 + 分隔
 *  - 玻璃：glass / glassBorder
 *  - scrim：半透明遮罩
 */
data class Scheme(
    // backgrounds
    val paper: Color,
    val surface: Color,
    val surfaceRaised: Color,
    // foregrounds
    val ink: Color,
    val inkSecondary: Color,
    val inkTertiary: Color,
    // accent
    val violet: Color,
    val violetSoft: Color,
    val violetBg: Color,
    val violetDeep: Color,
    // semantic
    val positive: Color,
    val positiveBg: Color,
    val expense: Color,
    val expenseBg: Color,
    val warning: Color,
    val warningBg: Color,
    // strokes
    val border: Color,
    val divider: Color,
    // glass
    val glass: Color,
    val glassBorder: Color,
    val scrim: Color,
    val onAccent: Color,
    // shadow colors
    val tabShadow: Color,
    val fabShadow: Color,
)
