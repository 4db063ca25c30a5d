/*
 * Saves per-category budgets. The submit action only forwards its fields to submitCategoryBudgets,
 * which checks every draft before writing anything. Only a full clean pass sets the busy flag and
 * launches the store write, whose result either becomes the error or clears the drafts and shows a
 * success toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class CategoryBudgetSubmit(
    private val budgetCategories: List<Category>,
    private val scope: CoroutineScope,
    private val categoryBudgetSaving: MutableState<Boolean>,
    private val categoryBudgetDrafts: MutableState<Map<String, String>>,
    private val categoryBudgetError: MutableState<String?>,
    private val nav: Nav,
) : () -> Unit {
    override operator fun invoke() {
      submitCategoryBudgets(categories = budgetCategories, scope = scope, busy = categoryBudgetSaving, drafts = categoryBudgetDrafts, error = categoryBudgetError, nav = nav)
    }
}

/**
 * 保存分类预算：改过的草稿（按分类 id）盖在现有预算表上，留空或 0 即取消该分类的预算；
 * 有一项格式不对就整表不写，错误落在 [error]。
 */
internal fun submitCategoryBudgets(
    categories: List<Category>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    drafts: MutableState<Map<String, String>>,
    error: MutableState<String?>,
    nav: Nav,
) {
    // Ignores repeat taps while an earlier save is still in flight.
    if (busy.value) return
    val currency = Store.settings.default_currency
    // Starts from the stored map, so categories without a draft keep their current budget.
    val next = Store.settings.category_budgets.toMutableMap()
    for ((id, raw) in drafts.value) {
        val text = raw.trim()
        if (text.isEmpty()) {
            next.remove(id)
            continue
        }
        when (val parsed = Money.parseInput(text, currency)) {
            is Money.Parsed.Ok -> if (parsed.minor > 0L) next[id] = parsed.minor else next.remove(id)
            is Money.Parsed.Fail -> {
                // A draft whose id matches no listed category falls back to a generic name in the
                // message.
                val name = categories.firstOrNull { it.id == id }?.name ?: "分类"
                error.value = "「$name」：${parsed.error}"
                return
            }
        }
    }
    error.value = null
    busy.value = true
    scope.launch {
        val result = Store.setCategoryBudgets(next)
        // Busy is reset before the result is checked, so the user can retry after a failure.
        busy.value = false
        if (result is Mutation.Failed) {
            error.value = result.message
        } else {
            // Drafts are cleared only on success; after a failure, the typed values stay in place.
            drafts.value = emptyMap()
            nav.say("分类预算已保存", ToastTone.SUCCESS)
        }
    }
}
