/*
 * Reports a server response by putting the first captured group verbatim after "Server returned".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules81 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Server returned ${m.groupValues[1]}"
  }
}
