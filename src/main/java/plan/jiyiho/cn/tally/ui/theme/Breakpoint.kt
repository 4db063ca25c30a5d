package plan.jiyiho.cn.tally.ui.theme

/**
 * Named width breakpoints (dp) for adaptive layout.
 */
object Breakpoint {
    /**
     * Plain Int dp values, so compare them against a width in dp, not pixels.
     */
    const val MEDIUM = 600
    const val WIDE = 840
}
