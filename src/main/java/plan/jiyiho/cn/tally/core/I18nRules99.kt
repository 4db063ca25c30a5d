/*
 * States the account and transaction counts taken from the first and second captured groups.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules99 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Current: ${m.groupValues[1]} accounts, ${m.groupValues[2]} transactions."
  }
}
