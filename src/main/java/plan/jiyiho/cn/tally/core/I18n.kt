/*
 * Translates Chinese source strings into the target language at call time. Empty text and
 * Simplified Chinese come back unchanged. English tries the exact dictionary, then regex rules,
 * then the original. Traditional Chinese uses its own table, else converts only text the English
 * side recognises. Japanese and Korean try their table, then rule templates. Template placeholders
 * are filled from capture groups and translated recursively up to depth 3. Either failing sends
 * the whole text to English.
 */
package plan.jiyiho.cn.tally.core

/**
 * i18n：以源码中文为 key，静态字典 + 模式规则，运行期自动翻译用户可见文案。
 * 覆盖策略：
 *  - exact：整串静态字典命中。
 *  - rule：模式规则，{n} 填入捕获组。
 *  - 兜底：未命中则原文返回；日/韩未命中时退回英文。
 */
object I18n {
    /** 当前语言是否为英文。 */
    fun isEnglish(): Boolean = AppLanguage.current() == Lang.EN

    /**
     * The default argument is evaluated on each call, so the language is read when translating.
     */
    fun translate(text: String, lang: Lang = AppLanguage.current()): String = translateDepth(text, lang, 0)

    /** 按当前语言运行期重算。 */
    fun translateDynamic(text: String): String = translate(text, AppLanguage.current())

    /** english 为 true 时强制英文，否则用当前语言。 */
    fun translate(text: String, english: Boolean): String =
        translate(text, if (english) Lang.EN else AppLanguage.current())

    internal fun translateDepth(text: String, lang: Lang, depth: Int): String {
        if (text.isEmpty() || lang == Lang.ZH_CN) return text
        return when (lang) {
            Lang.ZH_CN -> text
            Lang.EN -> english(text)
            Lang.ZH_TW -> traditional(text)
            // A null from japonic means no table entry or template, so English is used instead.
            Lang.JA, Lang.KO -> japonic(text, lang, depth) ?: english(text)
        }
    }

    private fun japonic(text: String, lang: Lang, depth: Int): String? {
        val table = when (lang) {
            Lang.JA -> I18N_JA
            Lang.KO -> I18N_KO
            else -> emptyMap()
        }
        table[text]?.let { return it }
        for (rule in I18N_RULES) {
            // The first matching rule wins, so rule order decides overlapping patterns.
            val m = rule.regex.matchEntire(text) ?: continue
            // 该语种无模板时返回 null，由调用方用英文兜底。
            val template = if (lang == Lang.JA) rule.ja else rule.ko
            if (template.isBlank()) return null
            return render(template, m, lang, depth)
        }
        return null
    }

    private fun english(text: String): String {
        I18N_EXACT[text]?.let { return it }
        for (rule in I18N_RULES) {
            // rule.en builds the English text from the captured groups.
            rule.regex.matchEntire(text)?.let { return rule.en(it) }
        }
        return text
    }

    private fun traditional(text: String): String {
        I18N_TW[text]?.let { return it }
        // Text unknown to the English dictionary and rules is returned unconverted.
        if (I18N_EXACT.containsKey(text) || I18N_RULES.any { it.regex.matches(text) }) {
            return TraditionalTaiwan.convert(text)
        }
        return text
    }

    private fun render(
        template: String, m: MatchResult, lang: Lang, depth: Int,
    ): String = PLACEHOLDER.replace(template) { p ->
        val i = p.groupValues[1].toIntOrNull() ?: return@replace p.value
        // An index past the capture groups inserts "", so "{2}" with one group yields nothing.
        val arg = m.groupValues.getOrElse(i) { "" }
        when (p.groupValues[2]) {
            "raw" -> arg
            // 递归深度达到 3 时直接用原词，避免无限递归。
            "lower" -> if (depth < 3) translateDepth(arg, lang, depth + 1).lowercase() else arg
            else -> if (depth < 3) translateDepth(arg, lang, depth + 1) else arg
        }
    }

    /**
     * Matches "{1}", "{1:raw}" and "{1:lower}". Group 1 is the index and group 2 is the optional
     * modifier.
     */
    private val PLACEHOLDER = Regex("\\{(\\d+)(?::(raw|lower))?\\}")

    enum class Lang {
        ZH_CN,
        EN,
        ZH_TW,
        JA,
        KO,
    }
}
