/*
 * Provider that returns null on every call, typed as Nothing?.
 */
package plan.jiyiho.cn.tally.ui

private object DockNullLambda : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
