/*
 * Formats contrast with two decimals, so 1.234 gives "1.23".
 */
package plan.jiyiho.cn.tally.screens

internal val ContrastLabel: (Float) -> String = { "%.2f".format(it) }
