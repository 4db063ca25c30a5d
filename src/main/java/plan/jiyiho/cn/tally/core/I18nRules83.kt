/*
 * Inserts the first captured group as the Android version in a notice that all effects are
 * available.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules83 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Android ${m.groupValues[1]}: blur, refraction, and dispersion are all available"
  }
}
