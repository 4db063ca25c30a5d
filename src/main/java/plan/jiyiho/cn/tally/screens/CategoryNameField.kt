/*
 * Renders the single-line name input for a category draft, writing each edit back as a copy of the
 * draft and showing an error state whenever the errors map has a name entry.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ui.Input

internal class CategoryNameField(
  private val current: CategoryDraft,
  private val draftState: MutableState<CategoryDraft?>,
  private val errorsState: MutableState<Map<String, String>>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Input(
      value = current.name,
      onValueChange = { draftState.value = current.copy(name = it) },
      label = "如：宠物",
      maxLength = 12,
      singleLine = true,
      isError = errorsState.value["name"] != null,
    )
  }
}
