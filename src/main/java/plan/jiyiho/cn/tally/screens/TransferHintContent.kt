/*
 * Shows a fixed hint for movements that do not count as income or expense: one text for type
 * "repayment" and another for every other type.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.Transaction

internal class TransferHintContent(
  private val current: Transaction,
) {
  @Composable
  operator fun invoke() =
    ValueText(
      if (current.type == "repayment") "从资产账户还到负债账户，不计收支"
      else "账户之间转移，不计收支",
    )
}
