package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.Unit
import kotlin.jvm.functions.Function3

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * Lazy list item that places the auto-entry settings inside a card with S4 padding.
 */
internal class AutoEntryItem(private val nav: Nav) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
      itemScope: LazyItemScope,
      composer: Composer,
      changed: Int,
    ) {
      // Skips only when inputs are reported unchanged and the composer is skipping.
      if ((changed and 0x51) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
          traceEventStart(
              735445800,
              changed,
              -1,
              "plan.jiyiho.cn.tally.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1461)",
          )
        }
        Card(padding = Space.s4) {
          // Card body runs in the card's own composition scope.
          AutoEntryContent(nav)(currentComposer, 0)
        }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
    }
  }
