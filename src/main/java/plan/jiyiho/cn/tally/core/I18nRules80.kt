/*
 * Wraps the first captured group, passed through en, in a manifest-read error message.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules80 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Couldn't read the manifest: ${en(m.groupValues[1])}"
  }
}
