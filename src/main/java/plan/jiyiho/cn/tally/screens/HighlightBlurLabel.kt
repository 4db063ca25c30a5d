package plan.jiyiho.cn.tally.screens

/**
 * One decimal in the default locale's format, e.g. 0.75 becomes "0.8 dp".
 */
private val HighlightBlurLabel: (Float) -> String = { "%.1f dp".format(it) }
