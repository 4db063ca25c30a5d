/*
 * Click handler that closes any open modal by setting nav.modal to null.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class ClearModalAction(
  private val nav: Nav,
) : () -> Unit {
  override fun invoke() {
    nav.modal = null
  }
}
