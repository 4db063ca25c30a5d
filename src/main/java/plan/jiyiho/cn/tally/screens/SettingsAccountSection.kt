/*
 * Draws the account rows of the settings page: a link to categories and tags with their counts,
 * then selectors for default currency and period start day, separated by rules. Both selectors
 * read their current value from Store.settings. Each writes back through a handler object that
 * shares scope, settingsBusy and nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SelfSelect

@Composable
internal fun SettingsAccountSection(
    expenseCount: Int,
    incomeCount: Int,
    tags: List<Tag>,
    nav: Nav,
    scope: CoroutineScope,
    settingsBusy: MutableState<String?>,
) {
    // remember keyed on nav keeps one click object across recompositions until nav changes.
    SettingsNavRow(
        "tag",
        "分类与标签",
        "$expenseCount 个支出分类 · $incomeCount 个收入分类 · ${tags.size} 个标签",
        "管理",
        onClick = remember(nav) { OpenCategoriesAction(nav) },
    )
    Rule()
    // An unknown stored currency makes indexOfFirst return -1, which is clamped so the first
    // option shows as selected.
    SelfSelect(
        label = "默认货币",
        options = currencyChoices.map { it.second },
        selectedIndex = currencyChoices.indexOfFirst { it.first == Store.settings.default_currency }.coerceAtLeast(0),
        onSelect = CurrencyPicked(scope, settingsBusy, nav),
    )
    Rule()
    // A stored day of 1 maps to index 0. Out-of-range days are clamped to the ends of the list:
    // day 0 shows the first option and day 31 gives 30, which shows the last option (index 27).
    SelfSelect(
        label = "账期",
        options = dayOptions,
        selectedIndex = (Store.settings.financial_period_settings.month_start_day - 1).coerceIn(0, dayOptions.lastIndex),
        onSelect = MonthStartDayPicked(scope, settingsBusy, nav),
        hint = "每月起始日；改后月度总结按新账期重建",
    )
}

/** 账期起始日的选项:每月 1 到 28 日。 */
private val dayOptions = (1..28).map { "每月 $it 日" }
