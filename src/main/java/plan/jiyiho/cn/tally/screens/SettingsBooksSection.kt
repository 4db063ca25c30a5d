/*
 * Counts active expense and income categories, then places the account rows inside a settings
 * section titled 账本.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Tag

// ── 账本：分类与标签 ──
@Composable
internal fun SettingsBooksSection(
    categories: List<Category>,
    tags: List<Tag>,
    nav: Nav,
    scope: CoroutineScope,
    settingsBusy: MutableState<String?>,
) {
    // Archived categories are left out of both counts, and a category whose type is neither
    // "expense" nor "income" is counted in neither.
    val expenseCount = categories.count { it.type == "expense" && !it.archived }
    val incomeCount = categories.count { it.type == "income" && !it.archived }
    SettingsSection(title = "账本") {
        SettingsAccountSection(
                expenseCount = expenseCount,
                incomeCount = incomeCount,
                tags = tags,
                nav = nav,
                scope = scope,
                settingsBusy = settingsBusy,
            )
    }
}
