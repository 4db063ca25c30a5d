/*
 * Turns a finance notification's title, text, big text and sub text into an AutoParse draft, using
 * word lists and labels taken from a RulePack. The object holds one volatile Parser, and install
 * replaces it as a whole, so each parse call uses whichever Parser was current when it started,
 * while parserFor builds a separate parser without touching the active one. Parser.parse
 * normalizes and joins the fields, flags failure and request wording, picks a direction, collects
 * candidate amounts from labelled and generic patterns, and narrows them by role. It then picks
 * the best amount by priority and then by position, and grades confidence from amount conflicts,
 * known packages, direction and strong cues.
 */
package plan.jiyiho.cn.tally.notify

import java.math.BigDecimal

/**
 * Fully local mapping from raw finance notifications to a conservative draft.
 *
 * The matching language is supplied by [RulePack]; this engine owns only the
 * reusable selection mechanics and safety decisions.
 */
object NotificationParser {
    /** Classifier logic version. */
    const val PARSER_VERSION = 5

    /**
     * Volatile, so a Parser installed on one thread is seen by parse calls on other threads. The
     * regexes and sets derived from a pack all live in one Parser and change together when the
     * reference is swapped.
     */
    @Volatile private var active = Parser(RulePack.BUILT_IN)

    /**
     * Reads through the active parser, so the value changes after install.
     */
    val pack: RulePack get() = active.pack

    /**
     * A getter rather than a stored list, so it always follows the currently installed pack.
     */
    val KNOWN_APPS
        get() = pack.knownApps

    /** Replaces the active parser with one built from [pack]. */
    fun install(pack: RulePack) { active = Parser(pack) }

    /**
     * Reads the active parser once, so an install during this call does not affect the call.
     */
    fun parse(
        packageName: String,
        title: String,
        text: String,
        bigText: String,
        subText: String,
    ): AutoParse = active.parse(packageName, title, text, bigText, subText)

    /** Builds a standalone parser for [pack] without replacing the active one. */
    internal fun parserFor(pack: RulePack): Parser = Parser(pack)

    /**
     * Every regex and set below is derived from pack when the parser is constructed, so the parser
     * reflects the pack's lists as they were at construction.
     */
    internal class Parser(val pack: RulePack) {
        // Each of these matches a label followed by an amount, with the digits in group 1; see
        // amountAfter.
        private val actualAmount = amountAfter(pack.actualLabels)
        private val paymentAmount = amountAfter(pack.paymentLabels)
        private val incomeAmount = amountAfter(pack.incomeLabels)
        private val labeledAmount = amountAfter(pack.labeledLabels)
        // Built from the actual, payment and income labels together; amountHits later checks the
        // matched text against each label list to assign a role.
        private val amountBeforeVerb = Regex("" + alternation(pack.actualLabels + pack.paymentLabels + pack.incomeLabels) + ")")
        private val amountCny = Regex("")
        private val amountDollar = Regex("", RegexOption.IGNORE_CASE)
        private val amountUnit = Regex("")
        private val amountCode = Regex("", RegexOption.IGNORE_CASE)
        private val promoAfter = Regex("" + alternation(pack.promoAfter) + ")")
        private val balanceBefore = pack.balanceWords
        private val promoBefore = pack.promoBefore
        private val genericMerchants = pack.genericMerchants.toSet()
        private val merchant = Regex("")

        fun parse(packageName: String, title: String, text: String, bigText: String, subText: String): AutoParse {
            // Blank fields are dropped before joining, so an empty title adds no extra line.
            // normalize runs on the joined text, so every index and newline count below refers to
            // the normalized string.
            val raw = listOf(title, text, bigText, subText).filter { it.isNotBlank() }.joinToString("\n").normalize()
            val failed = pack.failureWords.any(raw::contains)
            val requested = pack.requestWords.any(raw::contains)
            val strong = pack.strongWords.any(raw::contains)
            // Failure or request wording clears the direction and paymentLike and forces
            // confidence "none", but amounts are still collected and reported.
            val notTrulyFinance = failed || requested
            val direction = if (notTrulyFinance) null else direction(raw)
            // When direction is null, amountPool falls back to both payment and income hits.
            val hits = amountPool(amountHits(raw, strong), direction)
            // A lower priority wins, and ties go to the earliest start. For example, a PAYMENT hit
            // with priority 1 at index 20 beats a GENERIC hit with priority 3 at index 5.
            val best = hits.minWithOrNull(compareBy<AmountHit> { it.priority }.thenBy { it.start })
            // Only distinct values among the pooled hits count. If 12.50 is matched by two
            // patterns, both give 1250, so there is no conflict.
            val conflict = hits.map { it.minor }.distinct().size > 1
            val currency = best?.let { currencyOf(raw, it.matchText) }.orEmpty()
            // Takes group 1 of the first merchant match and trims it; the name is dropped when it
            // ends up blank or is listed as generic.
            val merchantName = merchant.find(raw)?.groupValues?.get(1)?.trim()?.trim(*charArrayOf())?.trimEnd(*charArrayOf())?.trim()
                ?.takeIf {
                    it.isNotBlank() &&
                        it !in genericMerchants
                }
            val knownApp = packageName in pack.knownApps
            // Checked in order: no amount or non-finance gives "none", then a conflict, then a
            // known package with a direction gives "high", then a direction with strong wording
            // gives "medium". For example, a known package, an "expense" direction and one amount
            // give "high".
            val candidate = if (notTrulyFinance || best == null) "none" else when {
                // Conflicting amounts never default to high/medium, even when
                // the package is known.
                conflict -> ""
                knownApp && direction != null -> "high"
                direction != null && strong -> "medium"
                else -> ""
            }
            // amountLine is the zero-based line of the chosen amount, counted from the newlines
            // before its start, or -1 when there is no amount.
            return AutoParse(
                paymentLike = !notTrulyFinance && (strong || best != null),
                type = direction,
                amountMinor = best?.minor,
                currency = currency,
                merchant = merchantName,
                confidence = candidate,
                ambiguousAmount = conflict,
                failed = failed,
                request = requested,
                amountLine = best?.let { raw.substring(0, it.start).count { c -> c == '\n' } } ?: -1,
            )
        }

        /**
         * Refund cues win as income, then transfer cues; otherwise the income
         * and expense cues of the pack decide the direction.
         */
        private fun direction(raw: String): String? {
            if (pack.refundWords.any(raw::contains)) return "income"
            if (transferCue(raw)) return "transfer"
            // Only the first listed word of each list that occurs in raw is kept, and its first
            // position in raw decides the tie-break below.
            val income = pack.incomeWords.firstOrNull(raw::contains)
            val expense = pack.expenseWords.firstOrNull(raw::contains)
            return when {
                income != null && expense == null -> "income"
                expense != null && income == null -> "expense"
                // Reached only when neither list matched, because the one-sided cases return
                // above.
                income == null || expense == null -> if ("" in raw) "transfer" else null
                // Both directions present: an income cue appearing first wins,
                // otherwise the text is read as an expense.
                else -> {
                    // Both cues are non-null here. For example, income at index 3 and expense at
                    // 10 gives "income"; equal positions give "expense".
                    val incomeAt = raw.indexOf(income)
                    val expenseAt = raw.indexOf(expense)
                    when {
                        incomeAt >= 0 && incomeAt < expenseAt -> "income"
                        else -> "expense"
                    }
                }
            }
        }

        /**
         * A transfer cue counts only when it is not surrounded by reminder
         * wording.
         */
        private fun transferCue(raw: String): Boolean {
            // Checks every occurrence of each cue and returns true at the first one that is not
            // framed by reminder wording. Advancing from past the cue guarantees the inner loop
            // ends.
            for (cue in pack.transferWords) {
                var from = 0
                while (true) {
                    val at = raw.indexOf(cue, from)
                    if (at < 0) break
                    if (!reminderOnly(raw, at, cue.length)) return true
                    from = at + cue.length
                }
            }
            return false
        }

        // The window is 8 characters before and 4 after, clipped to the text. Reminder words may
        // appear anywhere in the before window, but after-words count only directly after the cue.
        private fun reminderOnly(raw: String, index: Int, length: Int): Boolean {
            val beforeText = raw.substring(kotlin.math.max(0, index - 8), index)
            if (TRANSFER_REMINDER_BEFORE.any(beforeText::contains)) return true
            val after = index + length
            val afterText = raw.substring(after, minOf(raw.length, after + 4))
            return TRANSFER_REMINDER_AFTER.any(afterText::startsWith)
        }

        // Fallback order: ACTUAL hits, then hits whose role fits the direction, then LABELED, then
        // GENERIC. "expense" keeps only PAYMENT, "income" keeps only INCOME, and transfer or null
        // keeps both. The result is empty when no hit qualifies.
        private fun amountPool(hits: List<AmountHit>, direction: String?): List<AmountHit> {
            hits.filter { it.role == AmountRole.ACTUAL }.takeIf { it.isNotEmpty() }?.let { return it }
            val preferred = when (direction) {
                "expense" -> hits.filter { it.role == AmountRole.PAYMENT }
                "income" -> hits.filter { it.role == AmountRole.INCOME }
                "transfer" -> hits.filter { it.role == AmountRole.PAYMENT || it.role == AmountRole.INCOME }
                else -> hits.filter { it.role == AmountRole.PAYMENT || it.role == AmountRole.INCOME }
            }
            if (preferred.isNotEmpty()) return preferred
            hits.filter { it.role == AmountRole.LABELED }.takeIf { it.isNotEmpty() }?.let { return it }
            return hits.filter { it.role == AmountRole.GENERIC }
        }

        private fun amountHits(raw: String, strong: Boolean): List<AmountHit> {
            // Rejects a match when its group 1 is blank, when it sits after balance or promotion
            // wording, when promotion wording follows it, when it looks like an identifier, or
            // when it is not a valid amount in range.
            fun MatchResult.hit(role: AmountRole, priority: Int): AmountHit? {
                val value = groupValues.getOrNull(1)?.trim().orEmpty()
                if (value.isBlank()) return null
                val start = range.first
                val end = range.last + 1
                // The 8-character lead-in is trimmed at its end, so endsWith still finds a
                // promotional word that is separated from the amount by spaces.
                val leading = raw.substring(kotlin.math.max(0, start - 8), start).trimEnd()
                if (balanceBefore.any(leading::contains)) return null
                // Promotional totals are not settled amounts.
                if (promoBefore.any(leading::endsWith)) return null
                val trailing = raw.substring(end, minOf(raw.length, end + 12))
                if (promoAfter.containsMatchIn(trailing)) return null
                if (looksLikeIdentifier(raw, start, end, value, matchText = this.value)) return null
                val minor = value.toMinor() ?: return null
                // Zero and anything above 9,999,999,999 minor units are rejected. For example,
                // 100000000.00 becomes 10000000000 and is dropped.
                if (minor <= 0L || minor > 9_999_999_999L) return null
                return AmountHit(minor, role, start, priority, this.value)
            }

            val out = mutableListOf<AmountHit>()
            // Patterns run in a fixed order, and overlapping matches from different patterns can
            // both be kept; the distinct check in parse treats equal values as one.
            actualAmount.findAll(raw).mapNotNull { it.hit(AmountRole.ACTUAL, 0) }.forEach(out::add)
            paymentAmount.findAll(raw).mapNotNull { it.hit(AmountRole.PAYMENT, 1) }.forEach(out::add)
            incomeAmount.findAll(raw).mapNotNull { it.hit(AmountRole.INCOME, 1) }.forEach(out::add)
            labeledAmount.findAll(raw).mapNotNull { it.hit(AmountRole.LABELED, 2) }.forEach(out::add)
            // Verb-form matches always get priority 0, so they tie with ACTUAL labels and are
            // ordered by position.
            amountBeforeVerb.findAll(raw).mapNotNull {
                val role = when {
                    pack.actualLabels.any(it.value::contains) -> AmountRole.ACTUAL
                    pack.incomeLabels.any(it.value::contains) -> AmountRole.INCOME
                    else -> AmountRole.PAYMENT
                }
                it.hit(role, 0)
            }.forEach(out::add)
            amountCny.findAll(raw).mapNotNull { it.hit(AmountRole.GENERIC, 3) }.forEach(out::add)
            amountDollar.findAll(raw).mapNotNull { it.hit(AmountRole.GENERIC, 3) }.forEach(out::add)
            amountCode.findAll(raw).mapNotNull { it.hit(AmountRole.GENERIC, 3) }.forEach(out::add)
            // Bare unit matches count only when strong wording is present, and they get the lowest
            // priority, 4.
            if (strong) amountUnit.findAll(raw).mapNotNull { it.hit(AmountRole.GENERIC, 4) }.forEach(out::add)
            return out
        }

        /**
         * True when a matched digit run looks like an identifier rather than
         * the transaction amount.
         */
        private fun looksLikeIdentifier(raw: String, start: Int, end: Int, value: String, matchText: String): Boolean {
            val before = raw.substring(kotlin.math.max(0, start - 8), start)
            val after = raw.substring(end, minOf(raw.length, end + 4))
            val trigger = listOf("", "", "", "", "", "", "")
            if (trigger.any(before::endsWith)) return true
            val followers = listOf("", "", "", "", "", "", "")
            if (followers.any(after::startsWith)) return true
            // A currency symbol or unit on the match itself gives it amount context.
            val hasCurrency = matchText.any { it == '¥' || it == '￥' || it == '$' }
            val hasMarker = hasCurrency ||
                "" in matchText || "" in matchText || "" in matchText ||
                matchText.contains("", true) || matchText.contains("", true) ||
                matchText.contains("", true) || matchText.contains("", true) ||
                matchText.contains("", true) || matchText.contains("", true)
            if (hasMarker) return false
            // Only the integer part is counted. For example, "1234567" has 7 digits and
            // "123456.78" has 6, so both are identifiers, while "12345.00" has 5 and is kept.
            val digitsOnly = value.substringBefore('.').count { it.isDigit() }
            // A long unlabelled run of integer digits is an identifier, not an amount.
            return digitsOnly >= 6
        }

        // Commas are removed before parsing, and a BigDecimal parse error becomes null through
        // runCatching. For example, "1,234.5" becomes 123450, while "1.234" becomes 123.4 with
        // scale 1 and returns null.
        private fun String.toMinor(): Long? {
            val safe = replace(",", "").trim()
            if (safe.isBlank()) return null
            return runCatching {
                val value = BigDecimal(safe).movePointRight(2)
                // More than two decimal places is not a currency amount;
                // refuse rather than round.
                if (value.stripTrailingZeros().scale() > 0) null else value.toLong()
            }.getOrNull()
        }

        // The match text is appended, so a marker inside the match also counts. The branches are
        // tested in a fixed order, and the first marker found decides the result.
        private fun currencyOf(raw: String, matchText: String): String {
            val context = "$raw\n$matchText"
            return when {
                context.contains("", true) || context.contains("", true) || context.contains("") || context.contains("") -> ""
                context.contains("", true) || context.contains("", true) || context.contains("") -> ""
                context.contains("", true) || context.contains("") || context.contains("") -> ""
                context.contains("", true) || context.contains("") || context.contains("") -> ""
                context.contains("\$") -> ""
                else -> ""
            }
        }

        private data class AmountHit(
            val minor: Long,
            val role: AmountRole,
            val start: Int,
            val priority: Int,
            val matchText: String,
        )

        // Role decides which pool a hit falls into, while priority, stored separately in
        // AmountHit, orders hits within a pool.
        private enum class AmountRole { ACTUAL, PAYMENT, INCOME, LABELED, GENERIC }
    }
}

// Reminder wording around a transfer cue (8 characters before, 4 after) marks a notice, not a transfer.
internal val TRANSFER_REMINDER_BEFORE = listOf("提醒", "即将", "记得", "请于", "请按时", "别忘")
/**
 * These words are matched only at the very start of the window after the cue.
 */
internal val TRANSFER_REMINDER_AFTER = listOf("提醒", "日", "到期", "时间", "计划")

// 词表转正则分支：逐词转义后用 | 连接。
internal fun alternation(words: List<String>): String =
    words.filter { it.isNotEmpty() }.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }

// 标签后的金额：标签、可选的冒号/货币符号，第 1 组为数字。
internal fun amountAfter(labels: List<String>): Regex =
    Regex("(?:" + alternation(labels) + ")[:：\\s]*(?:人民币|[¥￥])?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)")

// 全角转半角等兼容字符归一，换行统一为 \n。
internal fun String.normalize(): String =
    java.text.Normalizer.normalize(this, java.text.Normalizer.Form.NFKC).replace("\r\n", "\n").replace('\r', '\n')
