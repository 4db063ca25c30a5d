/*
 * Joins the first captured group, passed through en, with the second captured group shown as
 * today's figure.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules91 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "${en(m.groupValues[1])} · Today ${m.groupValues[2]}"
  }
}
