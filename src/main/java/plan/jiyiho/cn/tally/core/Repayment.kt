/*
 * Helpers for turning income booked into a debt account into a repayment. They select unarchived
 * liability accounts and unarchived same-currency asset accounts, then list live,
 * balance-affecting incomes into liabilities. repaymentFromIncome then copies such an income as a
 * repayment: the chosen source account becomes the from side, the old account becomes the to side,
 * and the category is cleared.
 */
package plan.jiyiho.cn.tally.core

/** 余额校正流水类型，见 [isBalanceAdjust]。 */
public const val TXN_ADJUST: String = "adjust"

/** 还款流水类型，见 [repaymentFromIncome]。 */
public const val TXN_REPAYMENT: String = "repayment"

/** 是否两账户类流水（`type ∈ {transfer, repayment}`）。 */
public fun isTwoAccountType(type: String): Boolean = type == "transfer" || type == "repayment"

/** 两账户类流水强制计入余额：未计入时返回 affects_balance 为 true 的副本，否则原样返回。 */
public fun Transaction.withBalanceEffectForTwoAccount(): Transaction =
    if (isTwoAccountType(type) && !affects_balance) copy(affects_balance = true) else this

/** 是否余额校正流水（[TXN_ADJUST]）。 */
public fun Transaction.isBalanceAdjust(): Boolean = type == TXN_ADJUST

/**
 * Archived accounts never count, whatever their role.
 */
public fun Account.isActiveLiability(): Boolean =
    archived_at == null && role == AccountRole.LIABILITY

public fun liveLiabilityAccounts(accounts: List<Account>): List<Account> = accounts.filter { it.isActiveLiability() }

/**
 * These are candidate payers for a debt; the currency must match the given one exactly.
 */
public fun repaymentSourceAccounts(accounts: List<Account>, currency: String): List<Account> = accounts.filter {
    it.archived_at == null &&
        it.role == AccountRole.ASSET &&
        it.currency == currency
}

/** 流入在用负债账户的有效收入流水，按发生时间倒序。 */
public fun incomesIntoLiabilities(transactions: List<Transaction>, accounts: List<Account>): List<IncomeIntoDebt> {
    // Incomes whose account is absent from this map or is not an active liability are dropped by
    // mapNotNull.
    val byId = indexAccounts(accounts)
    return transactions.asSequence()
        .filter { it.live && it.affects_balance && it.type == "income" && it.account_id != null }
        .mapNotNull { txn -> byId[txn.account_id]?.takeIf { it.isActiveLiability() }?.let { IncomeIntoDebt(txn, it) } }
        .sortedByDescending { it.transaction.occurred_at }
        .toList()
}

/** 把入账负债账户的收入改写为「源账户 → 负债账户」的还款流水。 */
public fun repaymentFromIncome(txn: Transaction, sourceAccountId: String, now: Long): Transaction =
    txn.copy(
        type = TXN_REPAYMENT,
        category_id = null,
        account_id = null,
        from_account_id = sourceAccountId,
        to_account_id = txn.account_id,
        updated_at = now,
    )
