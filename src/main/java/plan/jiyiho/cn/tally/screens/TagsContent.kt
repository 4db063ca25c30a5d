/*
 * Shows a transaction's tags in one ValueText. Names are joined with 、 through TagNameLookup, and
 * a dash is shown when tag_ids is empty. Unknown ids show the lookup's placeholder.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.core.Transaction

internal class TagsContent(
  private val current: Transaction,
  private val tags: List<Tag>,
) {
  @Composable
  operator fun invoke() =
    ValueText(
      if (current.tag_ids.isEmpty()) "—"
      else current.tag_ids.joinToString(separator = "、", transform = TagNameLookup(tags)),
    )
}
