/*
 * Fills three captured groups, in order, into a summary of blur, refraction and surface
 * percentage.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules82 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Blur ${m.groupValues[1]} · refraction ${m.groupValues[2]} · surface ${m.groupValues[3]}%"
  }
}
