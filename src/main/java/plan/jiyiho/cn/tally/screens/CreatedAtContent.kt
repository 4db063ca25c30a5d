/*
 * Shows when a transaction was created: created_at is formatted by formatDateTime and passed to
 * NumText.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.formatDateTime

internal class CreatedAtContent(
  private val current: Transaction,
) {
  @Composable
  operator fun invoke() = NumText(formatDateTime(current.created_at))
}
