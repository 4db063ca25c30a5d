/*
 * A shared function object that does nothing when invoked.
 */
package plan.jiyiho.cn.tally.screens

internal object CategorySheetNoop : () -> Unit {
  override fun invoke() {}
}
