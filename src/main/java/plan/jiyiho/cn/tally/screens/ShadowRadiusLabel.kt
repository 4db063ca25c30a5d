/*
 * Rounds the radius to a whole number of dp, so 23.4 gives "23 dp".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal val ShadowRadiusLabel: (Float) -> String = { "${it.roundToInt()} dp" }
