package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class CategoryTypeChange(
  private val current: CategoryDraft,
  private val draft: MutableState<CategoryDraft>,
) : (Int) -> Unit {
  /**
   * Index 0 means expense; any other index, not only 1, means income.
   */
  override fun invoke(idx: Int) {
    // Switching the type also clears the parent selection.
    draft.value = current.copy(kind = if (idx == 0) "expense" else "income", parentId = null)
  }
}
