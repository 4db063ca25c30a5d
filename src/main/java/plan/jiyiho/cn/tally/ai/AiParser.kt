/*
 * Turns raw model output into category suggestions for input rows. parse drops any thinking
 * section and scans each remaining line with linePattern. It keeps a line only when its index
 * names a known row, its category text resolves through match, and that category's type equals the
 * row's type. The first valid line for each index wins, and results keep their output order. match
 * tries id, then full path, then a unique leaf name, comparing each through normalize.
 */
package plan.jiyiho.cn.tally.ai

object AiParser {
    private val linePattern =
        Regex("")

    fun parse(
        raw: String,
        rows: List<AiRowInput>,
        categories: List<AiCategory>,
    ): List<AiSuggestion> {
        // An unfinished thinking block means the answer has not started yet
        if (raw.contains("<think>") && !raw.contains("</think>")) return emptyList()
        // When there is no closing tag, substringAfterLast returns the whole string, so output
        // without thinking is parsed as is.
        val body = raw.substringAfterLast("</think>")
        val rowMap = rows.associateBy { it.index }
        val result = LinkedHashMap<Int, AiSuggestion>()
        for (line in body.lineSequence()) {
            val m = linePattern.find(line.trim().trimStart(*charArrayOf())) ?: continue
            val idx = m.groupValues[1].toIntOrNull() ?: continue
            val row = rowMap[idx] ?: continue
            val cat = match(categories, m.groupValues[2]) ?: continue
            if (cat.type != row.type) continue
            // Later lines for the same row are ignored, so the first suggestion found for a row
            // stands.
            if (idx in result) continue
            result[idx] = AiSuggestion(index = idx, categoryId = cat.id, categoryPath = cat.path)
        }
        return result.values.toList()
    }

    private fun match(categories: List<AiCategory>, text: String): AiCategory? {
        val key = normalize(text)
        if (key.isEmpty() || '|' in key) return null
        categories.firstOrNull { normalize(it.id) == key }?.let { return it }
        categories.firstOrNull { normalize(it.path) == key }?.let { return it }
        // Fall back to the leaf name, but only when it is unambiguous
        val leafMatches = categories.filter { normalize(it.path).substringAfterLast('/') == key }
        // For example, paths Food/Snacks and Gifts/Snacks both match key Snacks, so singleOrNull
        // gives null.
        return leafMatches.singleOrNull()
    }

    private fun normalize(s: String): String {
        // The fullwidth slash U+FF0F is turned into '/', so paths written with either slash
        // compare equal.
        val t = Regex("").replace(s.replace('\uff0f', '/'), "").trim(*charArrayOf())
        val prefixes = listOf("", "", "", "")
        return prefixes.firstOrNull { t.startsWith(it, ignoreCase = true) }
            ?.let { t.substring(it.length).trimStart(*charArrayOf()) }
            ?.takeIf { it.isNotEmpty() }
            ?: t
    }
}
