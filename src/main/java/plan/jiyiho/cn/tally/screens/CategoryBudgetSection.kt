/*
 * Puts the category budget editor inside a titled settings section, for use as a lazy list item.
 * All eight arguments are passed on unchanged. The draft, error, saving and busy states come from
 * the caller, so the caller must create and keep them.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState


import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.ui.theme.Scheme

@Composable
internal fun LazyItemScope.CategoryBudgetSection(budgetCategories: List<Category>, scheme: Scheme, categoryBudgetDrafts: MutableState<Map<String, String>>, categoryBudgetError: MutableState<String?>, categoryBudgetSaving: MutableState<Boolean>, settingsBusy: MutableState<String?>, scope: CoroutineScope, nav: Nav) {
    SettingsSection("分类预算") {
      CategoryBudgetContent(budgetCategories, scheme, categoryBudgetDrafts, categoryBudgetError, categoryBudgetSaving, settingsBusy, scope, nav)
    }
}
