package plan.jiyiho.cn.tally.ui

// Default no-op action for the anchored menu panel.
internal object NoOpAction1 : () -> Unit {
    /**
     * Being an object, one shared instance serves every use with no allocation.
     */
    override fun invoke() {}
}
