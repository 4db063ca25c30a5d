/*
 * Builds an invalid-budget message from two captured groups, and passes each through en first.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules89 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Budget for “${en(m.groupValues[1])}” is invalid: ${en(m.groupValues[2])}"
  }
}
