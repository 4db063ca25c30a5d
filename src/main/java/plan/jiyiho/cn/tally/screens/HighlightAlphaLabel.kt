/*
 * Multiplies by 100 and rounds to a percent, so 0.456 gives "46%".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal val HighlightAlphaLabel: (Float) -> String = { "${(it * 100).roundToInt()}%" }
