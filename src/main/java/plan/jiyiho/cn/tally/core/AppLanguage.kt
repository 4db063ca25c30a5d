/*
 * Keeps the chosen app language as Compose state, saves its key in private shared preferences, and
 * turns a choice plus a locale into an I18n.Lang. selected stays SYSTEM until init reads the saved
 * key. select updates the state before it writes the key with apply. resolve and current only
 * compute a result and store nothing.
 */
package plan.jiyiho.cn.tally.core

import android.content.SharedPreferences
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * i18n 语言源。
 * selected = Compose 响应式状态；持久化键 "app.language"（sp 存 AppLang.key）；
 * resolve 收口语言解析：
 *   ZH_CN→简中 / ZH_TW→繁体 / EN→英文 / JA日本語 / KO한국어 / SYSTEM→按系统 locale（语言+地区），其余语言回落英文。
 */
object AppLanguage {
    private const val PREFS = "tally_ui_state"
    private const val KEY = "app.language"

    /** 当前用户选择（含 SYSTEM）；变化自动重组订阅处 */
    var selected by mutableStateOf(AppLang.SYSTEM)
        private set

    /**
     * This stays null until init or select first runs, and is then reused.
     */
    private var prefs: SharedPreferences? = null

    /** 从持久化恢复语言 */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // A missing or unknown saved key becomes SYSTEM.
        selected = AppLang.fromKey(p.getString(KEY, null))
    }

    /** 切语言：更新 Compose 状态 + 持久化 */
    fun select(context: Context, lang: AppLang) {
        selected = lang
        (prefs ?: context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it })
            .edit().putString(KEY, lang.key).apply()
    }

    /** 收口的语言解析：选择+系统 locale → 译文来源档 */
    fun resolve(selection: AppLang = selected, locale: Locale = Locale.getDefault()): I18n.Lang = when (selection) {
        AppLang.ZH_CN -> I18n.Lang.ZH_CN
        AppLang.EN -> I18n.Lang.EN
        AppLang.ZH_TW -> I18n.Lang.ZH_TW
        AppLang.JA -> I18n.Lang.JA
        AppLang.KO -> I18n.Lang.KO
        // Here only the locale language decides the result; e.g. zh-Hant-CN gives ZH_TW, zh-SG
        // gives ZH_CN, and fr gives EN.
        AppLang.SYSTEM -> when (locale.language) {
            "zh" -> if (isTraditional(locale)) I18n.Lang.ZH_TW else I18n.Lang.ZH_CN
            "ja" -> I18n.Lang.JA
            "ko" -> I18n.Lang.KO
            "en" -> I18n.Lang.EN
            else -> I18n.Lang.EN
        }
    }

    /** 便捷：按当前选择解析 */
    fun current(): I18n.Lang = resolve(selected, Locale.getDefault())

    /** 繁体判定：语言标签含 Hant，或地区为 TW/HK/MO */
    private fun isTraditional(locale: Locale): Boolean {
        val tag = locale.toLanguageTag()
        if (tag.contains("Hant", ignoreCase = true)) return true
        // Upper-casing with Locale.ROOT keeps the region comparison independent of the default
        // locale's casing rules.
        return locale.country.uppercase(Locale.ROOT) in setOf("TW", "HK", "MO")
    }
}
