package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.ui.unit.sp

/**
 * 字号 token，正文行高 1.5。
 * 字距按量级缩放：display 最收紧（-0.022）。
 */
object Type {
    // display
    val display = 30.sp

    // h1
    val h1 = 22.sp

    // h2
    val h2 = 17.sp

    // body
    val body = 15.sp

    // sm
    val sm = 13.sp

    // 略大于 [xs]（11）
    val xsPlus = 12.sp

    // xs
    val xs = 11.sp

    // letter-spacing by scale + line-height
    val trackingDisplay = -0.022f
    /**
     * Tightening eases as size drops: -0.022, -0.015, -0.010.
     */
    val trackingH1 = -0.015f
    val trackingH2 = -0.010f
    /**
     * Multiplier of font size, so 15 sp body gives 22.5 sp.
     */
    val lineBody = 1.5f
}
