/*
 * Multiplies by 100 and rounds to a percent, so 0.304 gives "30%".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal val InnerShadowAlphaLabel: (Float) -> String = { "${(it * 100).roundToInt()}%" }
