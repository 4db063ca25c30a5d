/*
 * Turns the first captured group of a regex match into a download-progress message saying the
 * installer opens afterward.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules77 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Downloading ${m.groupValues[1]}%; the system installer opens automatically when it's done"
  }
}
