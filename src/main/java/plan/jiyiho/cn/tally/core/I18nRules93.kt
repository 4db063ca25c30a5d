/*
 * Gives the same "en(first) · second/third" text as I18nRules92, built here from its own match.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules93 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "${en(m.groupValues[1])} · ${m.groupValues[2]}/${m.groupValues[3]}"
  }
}
