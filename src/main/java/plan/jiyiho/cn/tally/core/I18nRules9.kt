/*
 * Returns the first captured group unchanged, so the rest of the matched text is dropped.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules9 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return m.groupValues[1]
  }
}
