/*
 * Derives the name and the type for an account created by an import. The name stays within 20
 * characters and gets a numeric suffix until it no longer matches a trimmed, lowercased active
 * name.
 */
package plan.jiyiho.cn.tally.core

import java.util.Locale

/** 导入生成账户名的最大长度。 */
internal const val IMPORT_ACCOUNT_NAME_MAX = 20

/** 导入生成账户名：最长 20 字符，且不和 active 账户同名（大小写/首尾空白不敏感）。 */
internal fun importAccountName(method: String, activeNames: Collection<String>): String {
    val base = method.trim().ifEmpty { "导入账户" }.take(IMPORT_ACCOUNT_NAME_MAX)
    val taken = activeNames.map { it.trim().lowercase() }.toSet()
    var name = base
    var n = 2
    while (name.lowercase() in taken) {
        val suffix = " $n"
        // The base is cut to make room for the suffix, so a 20-character base becomes 18
        // characters plus " 2".
        name = base.take(IMPORT_ACCOUNT_NAME_MAX - suffix.length) + suffix
        n++
    }
    return name
}

/** 导入自动建的账户类型：花呗/白条/信用卡 → credit；储蓄卡/借记卡/银行卡 → bank；现金 → cash；其余 → wallet。 */
internal fun importAccountType(method: String): String = when {
    // Checks run top to bottom, so a method containing both 信用卡 and 银行卡 becomes credit.
    method.contains("花呗") || method.contains("白条") || method.contains("信用卡") -> "credit"
    method.contains("储蓄卡") || method.contains("借记卡") || method.contains("银行卡") -> "bank"
    method.contains("现金") -> "cash"
    else -> "wallet"
}
