/*
 * Multiplies by 100 and rounds to a percent, so 0.125 gives "13%".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal val ShadowAlphaLabel: (Float) -> String = { "${(it * 100).roundToInt()}%" }
