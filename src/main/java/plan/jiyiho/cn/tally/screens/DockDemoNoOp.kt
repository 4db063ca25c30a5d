/*
 * Callback for the dock demo that does nothing when invoked.
 */
package plan.jiyiho.cn.tally.screens

private object DockDemoNoOp : () -> Unit {
    override fun invoke() {}
}
