package plan.jiyiho.cn.tally.screens

/**
 * Clamps the incoming value to [range] before passing it on; always reports success.
 */
private class TuneSliderValueHandler(
    private val onValueChange: (Float) -> Unit,
    private val range: ClosedFloatingPointRange<Float>,
) : (Float) -> Boolean {
    override fun invoke(typedFloat: Float): Boolean {
        // For range 0..1, 1.4 becomes 1.0; coerceIn throws if start exceeds end.
        val clamped = typedFloat.coerceIn(range.start, range.endInclusive)
        onValueChange(clamped)
        return true
    }
}
