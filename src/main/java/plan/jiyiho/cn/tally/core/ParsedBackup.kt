/*
 * Pairs a parsed Snapshot with a summary string describing it.
 */
package plan.jiyiho.cn.tally.core

data class ParsedBackup(val snapshot: Snapshot, val summary: String)
