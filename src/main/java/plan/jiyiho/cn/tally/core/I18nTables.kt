package plan.jiyiho.cn.tally.core

import android.icu.text.Transliterator

/** 外壳自身的文案：五个底部页签与设置各页标题。 */
internal val I18N_SCREENS: Map<String, String> = mapOf(
    "首页" to "Home", "明细" to "Transactions", "统计" to "Analytics", "资产" to "Assets", "设置" to "Settings",
    "账本" to "Ledger", "分类" to "Categories", "外观" to "Appearance", "数据" to "Data", "关于" to "About",
    "语言与启动" to "Language & startup", "每月与提醒" to "Monthly & reminders",
)

/** 繁体的逐条改写；未列出的文本走 [TraditionalTaiwan] 转换。 */
internal val I18N_TW: Map<String, String> = emptyMap()

/** 日文整串字典；未命中时退回英文。 */
internal val I18N_JA: Map<String, String> = emptyMap()

/** 韩文整串字典；未命中时退回英文。 */
internal val I18N_KO: Map<String, String> = emptyMap()

/** 简体 → 繁体，用系统 ICU 的 Hans-Hant 转写。 */
internal object TraditionalTaiwan {
    private val transliterator by lazy { Transliterator.getInstance("Hans-Hant") }

    fun convert(text: String): String = transliterator.transliterate(text)
}
