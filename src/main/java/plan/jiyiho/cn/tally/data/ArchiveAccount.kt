/*
 * Sets or clears an account's archive time and refreshes its update time, and fails when the id is
 * unknown.
 */
package plan.jiyiho.cn.tally.data

/** 归档/取消归档账户。 */
internal suspend fun Db.archiveAccount(archived: Boolean, id: String): Mutation? {
    val account = Store.accounts.firstOrNull { it.id == id } ?: return Mutation.Failed("账户不存在")
    upsertAccount(
        account.copy(archived_at = if (archived) System.currentTimeMillis() else null, updated_at = System.currentTimeMillis()),
    )
    return null
}
