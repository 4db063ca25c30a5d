/*
 * Rejects a missing or archived account and an out-of-range target, computes the gap from the
 * current balance, then validates and upserts one adjust transaction for that gap.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TransactionContext
import plan.jiyiho.cn.tally.core.validateTransactionDraft

/**
 * 校准账户余额：把当前余额调整到目标金额。
 * 通过同一套交易校验写入一笔新的校准交易，不修改任何历史交易。
 */
internal suspend fun Db.calibrateBalance(targetMinor: Long, accountId: String, note: String): Mutation? {
    val account = Store.accounts.firstOrNull { it.id == accountId }
        ?: return Mutation.Failed("账户不存在")
    if (account.archived_at != null) return Mutation.Failed("已归档的账户不能校准余额")
    if (!Money.isMinorAmount(targetMinor)) return Mutation.Failed("校准后的余额超出可计算范围")
    // An account with no known balance is treated as having zero.
    val current = Store.balanceOf(accountId) ?: 0L
    // Any exception from Money.add becomes a failure result; for example, a target of 5000 with a
    // current balance of 3200 gives a delta of 1800, and a current balance of 6000 gives -1000.
    val deltaMinor = runCatching { Money.add(targetMinor, -current) }
        .getOrElse { return Mutation.Failed("余额差额超出可计算范围") }
    if (deltaMinor == 0L) return Mutation.Failed("当前余额已经是这个数，无需校准")

    val now = System.currentTimeMillis()
    // The request id combines the account, the target and the prior balance, and the note is
    // trimmed and capped at 300 characters.
    val transaction = Transaction(
        id = Store.newId(),
        type = "adjust",
        amount_minor = deltaMinor,
        occurred_at = now,
        category_id = null,
        account_id = accountId,
        from_account_id = null,
        to_account_id = null,
        merchant = "",
        note = note.trim().take(300),
        tag_ids = emptyList(),
        transfer_group_id = null,
        request_id = "adjust-$accountId-$targetMinor-$current",
        status = "confirmed",
        created_at = now,
        updated_at = now,
        deleted_at = null,
    )
    val errors = validateTransactionDraft(
        Store.toDraft(transaction),
        TransactionContext(Store.accounts, Store.categories, Store.tags, now),
    )
    // Only the first validation message is returned to the caller.
    if (errors.isNotEmpty()) return Mutation.Failed(errors.values.first())
    upsertTxn(transaction)
    return null
}
