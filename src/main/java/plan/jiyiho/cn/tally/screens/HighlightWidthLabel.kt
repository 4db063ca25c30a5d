/*
 * Formats width with one decimal in dp, so 2.25 gives "2.3 dp".
 */
package plan.jiyiho.cn.tally.screens

internal val HighlightWidthLabel: (Float) -> String = { "%.1f dp".format(it) }
