/*
 * Formats saturation with two decimals, so 0.8 gives "0.80".
 */
package plan.jiyiho.cn.tally.screens

internal val SaturationLabel: (Float) -> String = { "%.2f".format(it) }
