/*
 * Builds a sync-conflict prompt that uses the first captured group as the cloud revision and the
 * second as the local baseline.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

internal object I18nRules97 : (MatchResult) -> String {
  override fun invoke(m: MatchResult): String {
    return "Cloud and this device both changed (cloud revision ${m.groupValues[1]} / local baseline ${m.groupValues[2]}). Keep one:"
  }
}
