/*
 * Decodes the entity name in a regex match's first group into its character, for use as a
 * Regex.replace transform.
 */
package plan.jiyiho.cn.tally.core

/** XML/HTML 实体反解（无法识别的实体原样不动） */
internal val HtmlEntityReplacer: (MatchResult) -> CharSequence =
    m@{ m: MatchResult ->
        val body = m.groupValues[1]
        when {
            // The hex form is checked before the plain # branch because "#x41" also starts with
            // "#". Here "#x41" gives "A", and bad digits keep the whole match.
            body.startsWith("#x", ignoreCase = true) ->
                body.substring(2).toIntOrNull(16)?.toChar()?.toString() ?: m.value
            body.startsWith("#") -> body.substring(1).toIntOrNull()?.toChar()?.toString() ?: m.value
            body.equals("nbsp", true) -> " "
            body.equals("amp", true) -> "&"
            body.equals("lt", true) -> "<"
            body.equals("gt", true) -> ">"
            body.equals("quot", true) -> "\""
            body.equals("apos", true) -> "'"
            else -> m.value
        }
    }
