/*
 * Maps each stored account key to a label and an asset or liability role; from does a linear
 * search and returns CASH for any unknown or empty key.
 */
package plan.jiyiho.cn.tally.core

enum class AccountType(val key: String, val label: String, val role: AccountRole) {
    CASH("cash", "现金", AccountRole.ASSET),
    BANK("bank", "银行卡", AccountRole.ASSET),
    SAVINGS("savings", "储蓄账户", AccountRole.ASSET),
    WALLET("wallet", "电子钱包", AccountRole.ASSET),
    OTHER_ASSET("other_asset", "其他资产", AccountRole.ASSET),
    CREDIT("credit", "信用卡", AccountRole.LIABILITY),
    LOAN("loan", "贷款账户", AccountRole.LIABILITY);

    companion object {
        fun from(key: String): AccountType = entries.firstOrNull { it.key == key } ?: CASH
    }
}
