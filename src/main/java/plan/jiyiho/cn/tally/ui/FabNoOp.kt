package plan.jiyiho.cn.tally.ui

// Default lambda for the Fab: does nothing and returns null.
object FabNoOp : () -> Nothing? {
    /**
     * Nothing? makes null the only possible result.
     */
    override fun invoke(): Nothing? = null
}
