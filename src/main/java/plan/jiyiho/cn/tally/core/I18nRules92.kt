/*
 * Renders en of the first captured group, then the second and third captured groups as "a/b".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules92 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "${en(m.groupValues[1])} · ${m.groupValues[2]}/${m.groupValues[3]}"
  }
}
