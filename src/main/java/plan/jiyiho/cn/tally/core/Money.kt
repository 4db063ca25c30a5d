/*
 * Stateless helpers that keep amounts as Long minor units, 100 per unit for every currency, within
 * ±MAX_SAFE. Conversion, summing and formatting go through assertMinor, which throws through
 * require when a value is out of range. Parsing returns Parsed.Ok or Parsed.Fail with a message
 * instead. format and toInputString split a value into whole units and a two-digit fraction, and
 * parseUnits rebuilds one from cleaned user text.
 */
package plan.jiyiho.cn.tally.core

/**
 * 金额领域模块（流水金额为 INTEGER minor units）。
 *
 * 包含：
 *  - 多币种（金额统一按 100 minor 为 1 单位，JPY/KRW 只展示和接受整数）
 *  - 格式化（千分位，按币种精度）
 *  - 输入解析，返回 sealed 类型
 *
 * 核心函数无状态。
 */
object Money {

    /**
     * JPY and KRW also use 100 minor per unit; being zero-decimal changes only display and
     * parsing.
     */
    const val MINOR_PER_UNIT = 100L

    /** Number.MAX_SAFE_INTEGER 等价 */
    const val MAX_SAFE = 9_007_199_254_740_991L

    val SUPPORTED_CURRENCIES = listOf("CNY", "USD", "EUR", "HKD", "JPY", "KRW")
    private val ZERO_DECIMAL = setOf("JPY", "KRW")
    private val SYMBOLS = mapOf(
        "CNY" to "¥", "USD" to "$", "EUR" to "€", "JPY" to "JP¥", "HKD" to "HK$", "KRW" to "₩"
    )

    /** 该币种展示为整数（无小数部分） */
    fun isZeroDecimal(currency: String): Boolean = ZERO_DECIMAL.contains(currency)

    /**
     * Returns the value unchanged, so callers can wrap an expression in it.
     */
    fun assertMinor(value: Long, label: String = "金额"): Long {
        require(isMinorAmount(value)) { "$label 超出可安全计算范围：$value" }
        return value
    }

    fun toMinor(units: Double): Long {
        require(!units.isInfinite() && !units.isNaN()) { "金额必须是有限数" }
        // Math.round rounds to the nearest minor unit, so 2.5 units become 250.
        val minor = Math.round(units * MINOR_PER_UNIT)
        return assertMinor(minor, "换算后的金额")
    }

    fun fromMinor(minor: Long): Double {
        assertMinor(minor)
        return minor.toDouble() / MINOR_PER_UNIT
    }

    fun add(a: Long, b: Long): Long = assertMinor(a + b, "金额合计")

    fun sum(values: Collection<Long>, label: String = "金额合计"): Long {
        var total = 0L
        for (v in values) {
            assertMinor(v, "金额")
            // Each running total is checked, so an out-of-range intermediate fails even if later
            // negative values would bring it back in range.
            total = assertMinor(total + v, label)
        }
        return total
    }

    fun isSupportedCurrency(currency: String): Boolean = SUPPORTED_CURRENCIES.contains(currency)

    /**
     * An unknown code falls back to the code plus a space, e.g. "GBP 1.00".
     */
    fun symbol(currency: String): String = SYMBOLS[currency] ?: "$currency "

    fun isMinorAmount(value: Long): Boolean =
        value <= MAX_SAFE && value >= -MAX_SAFE

    /** 按币种格式化展示 */
    fun format(minor: Long, currency: String = "CNY"): String {
        val safe = assertMinor(minor)
        val neg = safe < 0
        val abs0 = kotlin.math.abs(safe)
        val intPart = (abs0 / MINOR_PER_UNIT).toString()
        val frac = abs0 % MINOR_PER_UNIT

        // The fraction is dropped only when it is zero, so JPY 150 minor still shows "JP¥1.50";
        // CNY 123456 shows "¥1,234.56".
        val numStr = if (isZeroDecimal(currency) && frac == 0L) {
            groupThousands(intPart)
        } else {
            "${groupThousands(intPart)}." + frac.toString().padStart(2, '0')
        }
        return (if (neg) "-" else "") + symbol(currency) + numStr
    }

    /** 编辑框初始值 */
    fun toInputString(minor: Long): String {
        val safe = assertMinor(minor)
        val neg = safe < 0
        val abs0 = kotlin.math.abs(safe)
        val intPart = abs0 / MINOR_PER_UNIT
        val frac = abs0 % MINOR_PER_UNIT
        // Trailing fraction zeros are trimmed: 1250 gives "12.5", 1205 gives "12.05" and 1200
        // gives "12".
        return if (frac == 0L) {
            (if (neg) "-" else "") + intPart.toString()
        } else {
            (if (neg) "-" else "") + "$intPart." + frac.toString().padStart(2, '0').trimEnd('0')
        }
    }

    sealed class Parsed {
        data class Ok(val minor: Long) : Parsed()
        data class Fail(val error: String) : Parsed()
    }

    /**
     * 解析用户输入（默认 CNY）。允许 0 以外正数。
     */
    fun parseInput(raw: String, currency: String = "CNY"): Parsed =
        parseUnits(raw, currency, allowZero = false)

    /**
     * 解析用户输入，允许 0。
     */
    fun parseNonNegative(raw: String, currency: String = "CNY"): Parsed =
        parseUnits(raw, currency, allowZero = true)

    private fun parseUnits(raw: String, currency: String, allowZero: Boolean): Parsed {
        // Multi-character symbols are removed before the character class runs, so "HK$" leaves no
        // "HK"; "¥1,234.5" becomes "1234.5".
        val cleaned = raw.trim()
            .replace("HK$", "")
            .replace("JP¥", "")
            .replace("CN¥", "")
            .replace(Regex("[，,\\s¥$€₩]"), "")
        if (cleaned.isEmpty()) return Parsed.Fail("请输入金额")
        // A minus sign fails here, while "12." passes with an empty fraction.
        if (!Regex("^\\d+(?:\\.\\d*)?$").matches(cleaned)) return Parsed.Fail("金额只能包含数字和小数点")
        val parts = cleaned.split(".")
        val intPart = parts[0]
        val fracPart = parts.getOrElse(1) { "" }
        // For JPY or KRW, "100.00" passes but "100.5" fails.
        if (isZeroDecimal(currency) && fracPart.any { it != '0' })
            return Parsed.Fail("$currency 只收整数金额")
        if (fracPart.length > 2) return Parsed.Fail("$currency 最多保留 2 位小数")
        val intNum = intPart.toLongOrNull() ?: return Parsed.Fail("金额超出可安全计算范围")
        // Bounding the integer part first keeps intNum * 100 from overflowing, and the later check
        // covers the added fraction.
        if (intNum > (MAX_SAFE / 100)) return Parsed.Fail("金额超出可安全计算范围")
        // Right-pads the fraction, so "5" becomes 50 and an empty fraction becomes 00; "12.5"
        // gives 1250.
        val frac2 = (fracPart + "00").substring(0, 2).toLong()
        val minor = intNum * 100 + frac2
        if (minor > MAX_SAFE) return Parsed.Fail("金额超出可安全计算范围")
        if (minor == 0L && !allowZero) return Parsed.Fail("金额需大于 0")
        return Parsed.Ok(minor)
    }

    /**
     * Groups digits from the right in threes: "1234567" becomes "1,234,567".
     */
    private fun groupThousands(digits: String): String {
        val out = ArrayList<String>()
        var end = digits.length
        while (end > 0) {
            val start = maxOf(0, end - 3)
            out.add(0, digits.substring(start, end))
            end -= 3
        }
        return out.joinToString(",")
    }
}
