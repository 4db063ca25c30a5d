/*
 * Frame callback that ignores the frame time and does nothing.
 */
package plan.jiyiho.cn.tally.ui

private object DockLongNoopLambda : (Long) -> Unit {
    override fun invoke(frameNanos: Long) {}
}
