package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlin.Unit
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Budget rows for expense categories. Drafts are text per category id, so an invalid amount stays
 * editable until it is saved.
 */
internal class CategoryBudgetContent(private val budgetCategories: List<Category>, private val scheme: Scheme, private val categoryBudgetDrafts: MutableState<Map<String, String>>, private val categoryBudgetError: MutableState<String?>, private val categoryBudgetSaving: MutableState<Boolean>, private val settingsBusy: MutableState<String?>, private val scope: CoroutineScope, private val nav: Nav) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
      if ((changed and 0x0000000b) != 0x00000002 || !composer.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
              543126426,
              changed,
              -1,
              "plan.jiyiho.cn.tally.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1413)",
          )
        }
        // With no categories, only a hint is shown and no save button, so nothing can be saved.
        if (budgetCategories.isEmpty()) {
          composer.startReplaceGroup(-1007211618)
          Muted("还没有可用的支出分类。")
          composer.endReplaceGroup()
        } else {
          // Separate groups for each branch keep slots from being reused when the list switches
          // between empty and non-empty.
          composer.startReplaceGroup(-1007018829)
          composer.startReplaceGroup(1491537246)
          budgetCategories.forEach { category ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
              IconTile(category.icon, size = 28.dp, iconSize = 15.dp)
              Text(category.name, Modifier.weight(1f), scheme.ink, Type.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
              // A category with no draft shows an empty field with the placeholder.
              val budgetValue = categoryBudgetDrafts.value.get(category.id).orEmpty()
              Input(budgetValue, { next ->
                categoryBudgetDrafts.value = buildMap {
                  putAll(categoryBudgetDrafts.value)
                  put(category.id, next)
                }
                // Any edit clears the last save error.
                categoryBudgetError.value = null
              }, Modifier.weight(1f), "不设", 14, keyboardType = KeyboardType.Decimal, prefix = Money.symbol(Store.settings.default_currency))
            }
          }
          composer.endReplaceGroup()
          val error = categoryBudgetError.value
          composer.startReplaceGroup(1491604784)
          if (error != null) {
            Text(error, color = scheme.expense, fontSize = Type.sm)
          }
          composer.endReplaceGroup()
          // Disabled while another settings change is busy or this save is running, so saves never
          // overlap.
          Button(if (categoryBudgetSaving.value) "正在保存…" else "保存分类预算", tone = BtnTone.GHOST, enabled = settingsBusy.value == null && !categoryBudgetSaving.value, busy = categoryBudgetSaving.value, onClick = CategoryBudgetSaveAction(budgetCategories, scope, categoryBudgetSaving, categoryBudgetDrafts, categoryBudgetError, nav))
          composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
  }
