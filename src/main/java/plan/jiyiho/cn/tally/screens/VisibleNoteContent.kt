/*
 * Shows the transaction's visibleNote() in a ValueText, with a dash in its place when that note is
 * empty.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.visibleNote

internal class VisibleNoteContent(
  private val current: Transaction,
) {
  @Composable
  operator fun invoke() = ValueText(current.visibleNote().ifEmpty { "—" })
}
