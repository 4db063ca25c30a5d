package plan.jiyiho.cn.tally.core

/**
 * App 级语言选项（设置→语言）。
 * key 持久化到 prefs；未知 key 回落到 SYSTEM。
 */
enum class AppLang(val key: String, val nativeName: String) {
    SYSTEM("system", "跟随系统"),
    ZH_CN("zh-CN", "简体中文"),
    EN("en", "English"),
    ZH_TW("zh-TW", "繁體中文"),
    JA("ja", "日本語"),
    KO("ko", "한국어");

    companion object {
        /**
         * Null, empty or unrecognised keys all resolve to SYSTEM instead of throwing.
         */
        fun fromKey(key: String?): AppLang = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
