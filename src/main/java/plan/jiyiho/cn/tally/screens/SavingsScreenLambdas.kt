/*
 * Shows a note on savings goals: a section title and two muted paragraphs, spaced by Space.s2.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.theme.Space

internal val savingsScreenLambda1: @Composable () -> Unit = {
    Column(
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.Start
          ) {
      // The title and paragraphs say that goals only label part of a balance, so saving changes no
      // totals, and that goals on one account stay within its balance.
      SectionTitle(text = "这是标记，不是转账")
      Muted(
              text = "攒钱目标不给账户加钱、也不从账户扣钱：存入与撤回只记录「这笔余额打算用来做什么」，所以余额、收支、预算和净资产都不会因为攒钱而变动。"
            )
      Muted(
              text = "一个账户上所有目标已攒之和不会超过它的当前余额；目标完成后仍可撤回，想改金额或换来源账户，点目标卡上的「编辑」。"
            )
    }
}
