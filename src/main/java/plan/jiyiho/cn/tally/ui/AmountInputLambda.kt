/*
 * Does nothing when invoked: a no-argument callback with an empty body.
 */
package plan.jiyiho.cn.tally.ui

object AmountInputLambda : () -> Unit {
    override fun invoke() {
    }
}
