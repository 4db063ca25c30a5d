/*
 * Sets the privacy hide scope from an option index: 0 gives SUMMARY, and every other index gives
 * ALL.
 */
package plan.jiyiho.cn.tally.screens

import kotlin.Unit

import plan.jiyiho.cn.tally.ui.HideScope
import plan.jiyiho.cn.tally.ui.Privacy

internal object HideScopeHandler : Function1<Int, Unit> {
    override operator fun invoke(index: Int) {
      Privacy.setHideScope(if (index == 0) HideScope.SUMMARY else HideScope.ALL)
    }
  }
