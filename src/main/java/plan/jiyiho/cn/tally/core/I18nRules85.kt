/*
 * Inserts the first captured group as the Android version in a notice that real-time blur isn't
 * supported.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules85 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Android ${m.groupValues[1]}: real-time blur isn't supported; only a translucent surface is shown"
  }
}
