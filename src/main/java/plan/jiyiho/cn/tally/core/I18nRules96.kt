/*
 * Puts the first captured group into a notice that changes are waiting to be uploaded.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules96 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Changes from ${m.groupValues[1]} pending upload"
  }
}
