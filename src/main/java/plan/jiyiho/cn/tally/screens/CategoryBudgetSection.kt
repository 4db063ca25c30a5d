package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.Unit
import kotlin.jvm.functions.Function3

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.ui.theme.Scheme

/**
 * Lazy list item that wraps the category budget rows in a titled settings section. All state
 * holders pass through unchanged.
 */
internal class CategoryBudgetSection(private val budgetCategories: List<Category>, private val scheme: Scheme, private val categoryBudgetDrafts: MutableState<Map<String, String>>, private val categoryBudgetError: MutableState<String?>, private val categoryBudgetSaving: MutableState<Boolean>, private val settingsBusy: MutableState<String?>, private val scope: CoroutineScope, private val nav: Nav) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
      itemScope: LazyItemScope,
      composer: Composer,
      changed: Int,
    ) {
      // Skips only when the caller reports unchanged inputs and the composer allows skipping.
      // Otherwise the section is rebuilt.
      if ((changed and 0x51) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        // Trace start and end must stay paired around the body.
        if (isTraceInProgress()) {
          traceEventStart(
              38480773,
              changed,
              -1,
              "plan.jiyiho.cn.tally.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1412)",
          )
        }
        // The content gets changed = 0. Since 0 and 0xb is 0, not 2, its skip test fails and it
        // redraws whenever the section body does.
        SettingsSection("分类预算") {
          // Section body runs in the section's own composition scope.
          CategoryBudgetContent(budgetCategories, scheme, categoryBudgetDrafts, categoryBudgetError, categoryBudgetSaving, settingsBusy, scope, nav)(currentComposer, 0)
        }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
    }
  }
