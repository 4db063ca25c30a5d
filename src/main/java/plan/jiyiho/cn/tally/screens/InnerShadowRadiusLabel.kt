/*
 * Rounds the radius to a whole number of dp, so 7.6 gives "8 dp".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal val InnerShadowRadiusLabel: (Float) -> String = { "${it.roundToInt()} dp" }
