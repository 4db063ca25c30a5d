/*
 * Renders the extra analytics card, forwarding the top entries, categories, income rows, tag
 * totals and currency unchanged; from the period summary only income_minor is passed on.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.CategoryTotal
import plan.jiyiho.cn.tally.core.ExpenseEntry
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.core.TagTotal

@Composable
internal fun LazyItemScope.AnalyticsMoreItem(
  nav: Nav,
  top: List<ExpenseEntry>,
  categories: List<Category>,
  incomeRows: List<CategoryTotal>,
  summary: PeriodSummary,
  tagRows: List<TagTotal>,
  currency: String,
) {
  AnMoreCard(nav, top, categories, incomeRows, summary.income_minor, tagRows, currency)
}
