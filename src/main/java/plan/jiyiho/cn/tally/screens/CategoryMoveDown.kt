/*
 * Launches moveCategory in the given scope for the captured category's id, passing false where
 * CategoryMoveUp passes true.
 */
package plan.jiyiho.cn.tally.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category

internal class CategoryMoveDown(
  private val scope: CoroutineScope,
  private val nav: Nav,
  private val category: Category,
) : () -> Unit {
  override fun invoke() {
    scope.launch { moveCategory(nav, category.id, false) }
  }
}
