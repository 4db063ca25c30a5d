/*
 * Inserts the first captured group as the Android version in a notice that only blur is available
 * and refraction needs Android 13.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules84 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Android ${m.groupValues[1]}: blur is available; refraction requires Android 13"
  }
}
