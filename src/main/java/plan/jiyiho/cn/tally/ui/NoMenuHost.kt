package plan.jiyiho.cn.tally.ui

// Default for LocalMenuHost: no host is provided.
internal object NoMenuHost : () -> MenuHostState? {
    /**
     * Returns null rather than throwing, so callers must handle a missing host.
     */
    override fun invoke(): MenuHostState? = null
}
