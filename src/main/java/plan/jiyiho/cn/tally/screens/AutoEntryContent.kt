package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.Unit
import kotlin.jvm.functions.Function2

import plan.jiyiho.cn.tally.Nav

/**
 * Card body that shows the auto-entry settings with the flag set to true.
 */
internal class AutoEntryContent(private val nav: Nav) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
      // With changed = 0, as passed by AutoEntryItem, 0 and 0xb is never 2, so this body always
      // runs.
      if ((changed and 0x0000000b) != 0x00000002 || !composer.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              2095474696,
              changed,
              -1,
              "plan.jiyiho.cn.tally.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1462)",
          )
        }
        AutoEntrySettings(nav, true)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
  }
