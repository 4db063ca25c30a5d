/*
 * A shared do-nothing (Float) -> Unit callback that ignores its value.
 */
package plan.jiyiho.cn.tally.ui

object NoopFloatAction : (Float) -> Unit {
    override fun invoke(value: Float) {}
}
