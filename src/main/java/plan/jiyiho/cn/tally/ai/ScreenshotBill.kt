/*
 * Reads transaction facts out of screenshot text locally. read normalizes full-width characters,
 * splits the text into trimmed non-empty lines and runs separate searches for amount, date,
 * payment hints and merchant; the amount, date and merchant searches each try a stricter pass
 * before a looser fallback. hintLine turns the resulting Facts into one prompt sentence, and
 * digest builds a deduplicated, length-capped summary of the same lines. The keyword lists and
 * patterns are fixed private values, and the object holds no mutable state, so calls need no
 * particular order.
 */
package plan.jiyiho.cn.tally.ai

/**
 * 从截图识别出的文字里，在本地读出交易事实（金额/日期/支付方式/商户）。
 */
object ScreenshotBill {

    /** 从截图"读"到的交易事实。 */
    data class Facts(
        val amountText: String?,
        val year: Int?,
        val month: Int?,
        val dayOfMonth: Int?,
        val paymentHints: List<String>,
        val merchant: String?,
    ) {
        /**
         * The date counts only when all three parts were parsed; hintLine prints no date
         * otherwise.
         */
        val hasDate: Boolean get() = year != null && month != null && dayOfMonth != null
    }

    // 金额附近常出现的关键词（命中后在关键词之后抓数字）。
    private val AMOUNT_KEYS = listOf(
        "", "", "", "", "", "", "", "", "", "", "",
    )
    /**
     * Words that disqualify an amount: near a keyword hit in the first pass, or anywhere on a line
     * in the fallback pass.
     */
    private val BAD_KEYS = listOf("", "", "", "", "", "", "", "", "", "", "", "", "")
    private val PAY_HINTS = listOf(
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
    )
    private val NUM = Regex("")
    private val MONEY = Regex("")
    private val DATE = Regex("")
    private val DATE_LINE_KEYS = listOf("", "", "", "", "", "")
    private val MERCHANT_KEYS = listOf("", "", "", "", "")
    // 店名的典型结尾，作为第一档商户识别依据。
    private val STORE_SUFFIX = listOf("", "", "", "", "", "", "", "", "", "", "")
    private val MERCHANT_BAD = listOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    /** 读图：normalize 后逐行找金额、日期、支付方式、商户。无法识别的字段返回 null。 */
    fun read(raw: String): Facts {
        val text = normalize(raw)
        // Blank lines are dropped, so neighbour lookups in findMerchant see only non-empty lines.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val date = findDate(lines)
        return Facts(
            amountText = findAmount(lines),
            year = date?.get(0),
            month = date?.get(1),
            dayOfMonth = date?.get(2),
            paymentHints = PAY_HINTS.filter { text.contains(it) }.distinct(),
            merchant = findMerchant(lines),
        )
    }

    /**
     * 从已识别文字里抽一份摘要：每行一条（去重、逐行裁长度），总长不超过 700 字。
     */
    fun digest(raw: String): String {
        val lines = normalize(raw)
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // A LinkedHashSet drops repeated lines while keeping first-seen order.
        val out = LinkedHashSet<String>()
        for (line in lines) {
            val piece = line.take(90) // 单段不过长
            out.add(piece)
            // Each piece costs its length plus one newline. With 90-char lines the sum reaches 728
            // after eight lines and the loop stops; the joined text is 727 chars, which the final
            // take(700) cuts.
            if (out.sumOf { it.length + 1 } > 700) break
        }
        return out.joinToString("\n").take(700)
    }

    /** 把读到的事实整理成一段中文提示文本；空时返回空串。 */
    fun hintLine(facts: Facts): String {
        val s = buildString {
            facts.amountText?.let { append("").append(it).append("") }
            if (facts.hasDate) {
                append("").append(facts.year).append('-')
                    .append(facts.month.toString().padStart(2, '0')).append('-')
                    .append(facts.dayOfMonth.toString().padStart(2, '0')).append("；")
            }
            if (facts.paymentHints.isNotEmpty()) append("").append(facts.paymentHints.joinToString("/")).append("；")
            facts.merchant?.let { append("").append(it).append("；") }
        }
        // Returning an empty string when nothing was found lets callers skip the hint entirely.
        if (s.isEmpty()) return ""
        return "规则从截图里读到的参考（金额和日期以这里为准）：${s.trimEnd(*charArrayOf())}"
    }

    /** 把全角数字/标点归一成半角，便于正则匹配。 */
    fun normalize(raw: String): String = buildString(raw.length) {
        for (ch in raw) {
            when {
                // Shifts a full-width digit by its offset from '０', e.g. '５' minus '０' is 5, and
                // '0' plus 5 gives '5'.
                ch in '０'..'９' -> append('0' + (ch - '０'))
                ch == '．' -> append('.')
                ch == '，' -> append(',')
                ch == '：' -> append(':')
                ch == '－' -> append('-')
                ch == '／' -> append('/')
                ch == '　' -> append(' ')
                ch == '\u00a0' -> append(' ') // NBSP
                else -> append(ch)
            }
        }
    }

    /**
     * Keys are the outer loop, so a hit for an earlier AMOUNT_KEYS entry on any line beats a later
     * key on an earlier line.
     */
    private fun findAmount(lines: List<String>): String? {
        // 1) 金额关键词之后抓数字。
        for (key in AMOUNT_KEYS) {
            for (line in lines) {
                var i = line.indexOf(key)
                while (i >= 0) {
                    // Only the up-to-four characters just before this occurrence are checked for
                    // excluded words.
                    val before = line.substring(maxOf(0, i - 4), i)
                    if (BAD_KEYS.none { before.contains(it) }) {
                        val after = line.substring(i + key.length)
                        val m = NUM.find(after)
                        if (m != null) {
                            val n = m.value.replace(",", "").trim(*charArrayOf())
                            if (n.isNotEmpty()) return n
                        }
                    }
                    // Moves past this occurrence so the same key later in the line is also tried.
                    i = line.indexOf(key, i + key.length)
                }
            }
        }
        // 2) 退路：整行匹配金额格式（跳过含排除词的行）。
        for (line in lines) {
            if (BAD_KEYS.any { line.contains(it) }) continue
            val m = MONEY.find(line) ?: continue
            // Takes the first capture group, or the second when the first is empty; thousands
            // separators are removed.
            val n = (m.groupValues[1].ifEmpty { m.groupValues[2] }).replace(",", "").trim(*charArrayOf())
            if (n.isNotEmpty()) return n
        }
        return null
    }

    /**
     * Returns [year, month, day] from the first line that yields a valid date, giving keyword
     * lines priority.
     */
    private fun findDate(lines: List<String>): List<Int>? {
        // 1) 先看带日期关键词的行。
        for (line in lines) {
            if (DATE_LINE_KEYS.any { line.contains(it) }) {
                val d = parseDate(line)
                if (d != null) return d
            }
        }
        // 2) 任意一行的完整日期。
        for (line in lines) {
            val d = parseDate(line)
            if (d != null) return d
        }
        return null
    }

    private fun parseDate(line: String): List<Int>? {
        val m = DATE.find(line) ?: return null
        val y = m.groupValues[1].toIntOrNull() ?: return null
        val mo = m.groupValues[2].toIntOrNull() ?: return null
        val d = m.groupValues[3].toIntOrNull() ?: return null
        // Only coarse ranges are enforced, so a day of 31 passes for any month.
        if (y !in 2000..2100 || mo !in 1..12 || d !in 1..31) return null
        return listOf(y, mo, d)
    }

    /**
     * Tier one returns on the first line that holds a store suffix and no excluded word; tier two
     * only runs if none qualifies.
     */
    private fun findMerchant(lines: List<String>): String? {
        // 0) 第一档（优先）：含店名结尾的一行 = 交易对方。
        for (i in lines.indices) {
            val line = lines[i]
            if (MERCHANT_BAD.any { line.contains(it) }) continue
            if (STORE_SUFFIX.none { line.contains(it) }) continue
            val store = storeName(line)
            // Names longer than 24 characters are skipped and the search goes on to later lines.
            if (store.isEmpty() || store.length > 24) continue
            // 短店名且上一行是 1~3 个汉字时，两行拼起来才是完整店名。
            if (store.endsWith("") && store.length <= 6) {
                val above = lines.getOrNull(i - 1)?.trim().orEmpty()
                if (above.length in 1..3) {
                    // A one-to-three-character line above is joined only if every character lies
                    // in the CJK range '一'..'鿿'; e.g. a two-character prefix plus a four-character
                    // store gives six characters.
                    if (above.all { ch -> ch in '一'..'鿿' }) {
                        return (above + store).take(24)
                    }
                    return store
                }
            }
            return store
        }
        // 1) 第二档：显式商户标签后的值。
        for (line in lines) {
            if (MERCHANT_BAD.any { line.contains(it) }) continue
            if (MERCHANT_KEYS.any { line.contains(it) }) {
                val m = storeName(line)
                if (m.isNotEmpty() && m.length <= 24 && MERCHANT_BAD.none { m.contains(it) }) return m
            }
        }
        return null
    }

    /** 把一行当成名称，剥去商户标签前缀并修剪首尾。 */
    private fun storeName(line: String): String {
        // Text after the first matching MERCHANT_KEYS entry, in list order, is kept; without a
        // match the whole line is used.
        var s = line
        for (key in MERCHANT_KEYS) {
            val j = s.indexOf(key)
            if (j >= 0) { s = s.substring(j + key.length); break }
        }
        return s.trimStart(*charArrayOf())
            .trim()
            .trimEnd(*charArrayOf())
            .trim()
    }
}
