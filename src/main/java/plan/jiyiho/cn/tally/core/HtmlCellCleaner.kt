/*
 * Maps a regex match to its first capture group, cleaned by BillImporter.cleanHtml.
 */
package plan.jiyiho.cn.tally.core

internal val HtmlCellCleaner: (MatchResult) -> String = { m -> BillImporter.cleanHtml(m.groupValues[1]) }
