/*
 * Builds a download-failure message from the first captured group after passing it through en.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules79 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Download failed: ${en(m.groupValues[1])}"
  }
}
