package plan.jiyiho.cn.tally.ui

/** 空的 Long 回调，什么也不做。 */
private object SegmentedNoOpLong : (Long) -> Unit {
    /**
     * Ignores the value, so invoking it has no side effect.
     */
    override fun invoke(value: Long) {}
}
