/*
 * Renders a budget input row for each expense category, followed by a save button. All edits live
 * in state owned by the caller. Drafts are kept as text keyed by category id. Typing into a row
 * replaces the draft map and clears any shown error. The button passes the categories, drafts and
 * state holders to CategoryBudgetSubmit for saving.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp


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

@Composable
internal fun CategoryBudgetContent(budgetCategories: List<Category>, scheme: Scheme, categoryBudgetDrafts: MutableState<Map<String, String>>, categoryBudgetError: MutableState<String?>, categoryBudgetSaving: MutableState<Boolean>, settingsBusy: MutableState<String?>, scope: CoroutineScope, nav: Nav) {
    // With no categories, only the muted notice appears, and neither inputs nor the save button
    // are shown.
    if (budgetCategories.isEmpty()) {
      Muted("还没有可用的支出分类。")
    } else {
      budgetCategories.forEach { category ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
          IconTile(category.icon, size = 28.dp, iconSize = 15.dp)
          // The name and the input both take weight 1, so they split the width left after the icon
          // evenly.
          Text(category.name, Modifier.weight(1f), scheme.ink, Type.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
          // A category with no draft entry shows an empty field, so its placeholder is visible.
          val budgetValue = categoryBudgetDrafts.value.get(category.id).orEmpty()
          Input(budgetValue, { next ->
            categoryBudgetDrafts.value = buildMap {
              putAll(categoryBudgetDrafts.value)
              put(category.id, next)
            }
            categoryBudgetError.value = null
          }, Modifier.weight(1f), "不设", 14, keyboardType = KeyboardType.Decimal, prefix = Money.symbol(Store.settings.default_currency))
        }
      }
      val error = categoryBudgetError.value
      if (error != null) {
        Text(error, color = scheme.expense, fontSize = Type.sm)
      }
      // The button is disabled while any settings change is busy or a save is running, which
      // blocks a second submit.
      Button(if (categoryBudgetSaving.value) "正在保存…" else "保存分类预算", tone = BtnTone.GHOST, enabled = settingsBusy.value == null && !categoryBudgetSaving.value, busy = categoryBudgetSaving.value, onClick = CategoryBudgetSubmit(budgetCategories, scope, categoryBudgetSaving, categoryBudgetDrafts, categoryBudgetError, nav))
    }
}
