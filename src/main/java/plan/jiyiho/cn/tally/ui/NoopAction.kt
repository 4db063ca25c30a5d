/*
 * A shared do-nothing callback for slots that need a () -> Unit.
 */
package plan.jiyiho.cn.tally.ui

object NoopAction : () -> Unit {
    override fun invoke() {}
}
