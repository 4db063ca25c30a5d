package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Regex rule for dynamic strings: en builds the English text from the match; ja/ko hold the other forms. */
internal class I18nRule(
    val regex: Regex,
    val en: (MatchResult) -> String,
    val ja: String,
    val ko: String,
)
