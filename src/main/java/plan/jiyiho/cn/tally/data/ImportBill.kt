/*
 * Turns parsed bill rows into transactions, checking each one against stored accounts and
 * categories before anything is written. One loop resolves each row's account, either bound or
 * newly created, then its category, then builds a batch-wide ImportMeta, and validates the draft.
 * The first failing row returns Mutation.Failed, so nothing is stored. Only after the loop are new
 * accounts and then transactions upserted.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.ImportMeta
import plan.jiyiho.cn.tally.core.ImportedBillRow
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TransactionContext
import plan.jiyiho.cn.tally.core.validateTransactionDraft

/**
 * Commits a parsed bill in one all-or-nothing write.
 *
 * Rows whose external id was already imported are skipped. A payment method without a bound
 * account gets an automatic account, which is written together with the rows. Any row that
 * fails a check fails the whole import.
 */
internal suspend fun Db.importBill(
    rows: List<ImportedBillRow>,
    batchName: String,
    accountByMethod: Map<String, String>,
    categoryIdByRow: Map<String, String>,
    categoryIdByType: Map<String, String>,
): Mutation? {
    if (rows.isEmpty()) return Mutation.Failed("没有可导入的记录")
    val now = System.currentTimeMillis()
    val batchId = Store.newId()
    // A blank name falls back to the default label, and any name is capped at 40 characters.
    val name =
        batchName.trim().ifEmpty { "导入账单" }.take(40)
    // Adding each row's id to this set at the skip check also drops repeats within the same bill:
    // of two rows with one external id, only the first is kept.
    val seen = Store.transactions.mapNotNull { it.import_meta?.external_id }.toHashSet()
    val txns = ArrayList<Transaction>(rows.size)
    // A mutable copy lets an account created for a payment method be reused by that method's later
    // rows instead of creating another.
    val methodAccounts = accountByMethod.toMutableMap()
    // Accounts created during this import; they are written together with the rows.
    val openedAccounts = ArrayList<Account>()
    for (row in rows) {
        if (!seen.add(row.external_id)) continue
        val bound = methodAccounts[row.payment_method]
        // Searching openedAccounts too lets method bindings set earlier in this import resolve.
        val account =
            if (bound != null)
                (Store.accounts + openedAccounts).find { it.id == bound }
                    ?: return Mutation.Failed("付款方式绑定的账户不存在，请重新选择")
            else
                Store.autoAccountFor(row.payment_method, Store.accounts + openedAccounts)
                    .also {
                        openedAccounts.add(it)
                        methodAccounts[row.payment_method] = it.id
                    }
        if (account.archived_at != null) return Mutation.Failed("账户「${account.name}」已归档，请换一个账户")
        if (account.currency != "CNY") return Mutation.Failed("微信/支付宝账单是人民币，只能导入到 CNY 账户")
        // A per-row category choice wins over the per-type default.
        val categoryId =
            categoryIdByRow[row.external_id] ?: categoryIdByType[row.type]
                ?: return Mutation.Failed(
                    "请为${(if (row.type != "income") "支出" else "收入")}选择分类",
                )
        val category =
            Store.categories.find { it.id == categoryId }
                ?: return Mutation.Failed("选择的分类不存在，请重新选择")
        if (category.archived_at != null || category.type != row.type)
            return Mutation.Failed(
                "分类「${category.name}」不可用于这笔${(if (row.type != "income")
                    "支出"
                else "收入")}",
            )
        val meta =
            ImportMeta(
                batchId,
                name,
                row.source.key,
                row.external_id,
                now,
            )
        val transaction =
            Transaction(
                Store.newId(),
                row.type,
                row.amount_minor,
                row.occurred_at,
                category.id,
                account.id,
                null,
                null,
                row.merchant,
                row.description,
                emptyList(),
                null,
                null,
                "confirmed",
                now,
                now,
                null,
                import_meta = meta,
                affects_balance = true,
            )
        val errors =
            validateTransactionDraft(
                Store.toDraft(transaction),
                TransactionContext(Store.accounts + openedAccounts, Store.categories, Store.tags, now),
            )
        if (errors.isNotEmpty())
            // The row number counts kept rows only, so skipped duplicates shift it from the bill's
            // position.
            return Mutation.Failed("第 ${txns.size + 1} 条记录校验失败：${errors.values.first()}")
        txns.add(transaction)
    }
    // Reached only when every row was skipped as already imported.
    if (txns.isEmpty()) return Mutation.Failed("这些记录都已经导入过了")
    // Accounts are written before the transactions that reference them.
    if (openedAccounts.isNotEmpty()) upsertAccounts(openedAccounts)
    upsertTxns(txns)
    return null
}
