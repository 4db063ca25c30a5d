/*
 * Renders the first captured group as a download percentage, e.g. "40" gives "Downloading 40%".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules78 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Downloading ${m.groupValues[1]}%"
  }
}
