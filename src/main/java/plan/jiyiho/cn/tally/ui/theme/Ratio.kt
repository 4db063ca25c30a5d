package plan.jiyiho.cn.tally.ui.theme

/**
 * Ratio constants for sheet sizing.
 */
object Ratio {
    /**
     * A fraction, not dp: 0.88 applied to an 800 dp height gives 704 dp.
     */
    const val SheetMaxHeight = 0.88f
    const val SheetWideFraction = 0.86f
}
