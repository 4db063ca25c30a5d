/*
 * Inserts or updates the account exactly as given, without any validation.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Account

/** 新增账户。 */
internal suspend fun Db.addAccount(draft: Account) {
    upsertAccount(draft)
}
