/*
 * Joins the first two captured groups with a slash, e.g. "3" and "5" give "3/5".
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules94 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "${m.groupValues[1]}/${m.groupValues[2]}"
  }
}
