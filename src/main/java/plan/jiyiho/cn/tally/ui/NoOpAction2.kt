package plan.jiyiho.cn.tally.ui

// Default no-op action for the anchored menu panel.
internal object NoOpAction2 : () -> Unit {
    /**
     * A separate object from NoOpAction1, so the two defaults never compare equal.
     */
    override fun invoke() {}
}
