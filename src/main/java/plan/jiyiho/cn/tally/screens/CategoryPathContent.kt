/*
 * Shows the category path of one transaction in a ValueText.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.displayCategoryPath
import plan.jiyiho.cn.tally.data.Store

internal class CategoryPathContent(
  private val current: Transaction,
) {
  /**
   * Resolves category_id against Store.categories each time invoke runs, rather than against a
   * list captured at construction.
   */
  @Composable
  operator fun invoke() =
    ValueText(
      displayCategoryPath(
        Store.categories,
        current.category_id,
      ),
    )
}
