package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.TYPE_LABELS
import plan.jiyiho.cn.tally.core.Transaction

internal class TypeBadgeContent(
  private val current: Transaction,
) {
  @Composable
  operator fun invoke() {
    // A type with no entry in TYPE_LABELS shows its raw string.
    TypeBadge(TYPE_LABELS[current.type] ?: current.type)
  }
}
