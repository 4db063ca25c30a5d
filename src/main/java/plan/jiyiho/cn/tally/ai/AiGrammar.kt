/*
 * Builds a grammar with one rule per row, in row order. Each rule allows only "<row.index>="
 * followed by one of that row's category ids and a newline.
 */
package plan.jiyiho.cn.tally.ai

/** GBNF grammar for the classifier's answer: one line 「行号=分类编号」 per row, ids of the row's type only. */
object AiGrammar {
    fun build(rows: List<AiRowInput>, categories: List<AiCategory>): String = buildString {
        append("root ::=")
        rows.forEachIndexed { i, _ -> append(" row").append(i) }
        append('\n')
        rows.forEachIndexed { i, row ->
            val ids = categories.filter { it.type == row.type }.ifEmpty { categories }
            append("row").append(i).append(" ::= \"").append(row.index).append("=\" (")
            append(ids.joinToString(" | ") { "\"" + it.id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" })
            append(") \"\\n\"\n")
        }
    }
}
