/*
 * Formats blur with one decimal in dp, so 12.34 gives "12.3 dp".
 */
package plan.jiyiho.cn.tally.screens

internal val HighlightBlurLabel: (Float) -> String = { "%.1f dp".format(it) }
