/*
 * Checks transaction and account drafts before they are saved, and returns a map from field name
 * to message; an empty map means the draft passes. validateTransactionDraft checks the amount,
 * date and text lengths, then the rules for each record type, the installment plan and the tags,
 * using the accounts, categories, tags and current time in TransactionContext.
 * validateAccountDraft checks the name, currency, opening balance, limit, billing days and tags
 * against AccountValidationContext. A later check that fails on the same key overwrites the
 * earlier message, so each field reports only the last failing rule.
 */
package plan.jiyiho.cn.tally.core

/**
 * Added to ctx.now as 365 × 24L × 3600 × 1000 = 31,536,000,000 ms; the 24L keeps the product in
 * Long, since it would overflow Int.
 */
const val MAX_FUTURE_DAYS = 365

/**
 * 记录允许的最早日期（UTC 零点）；记录日期最多允许晚于当前时间 MAX_FUTURE_DAYS 天。
 */
val MIN_OCCURRED_AT = utcMidnight(1999, 11, 31)

/**
 * Returns an account only when the id matches and it is not archived. A null id, an unknown id and
 * an archived account all give null, which is why callers show one shared "missing or archived"
 * message.
 */
private fun liveAccount(ctx: TransactionContext, id: String?): Account? =
    id?.let { i -> ctx.accounts.firstOrNull { it.id == i && it.archived_at == null } }

/**
 * 单笔记录提交前的完整校验。
 * 返回字段名到错误信息的映射，校验通过时为空。
 */
fun validateTransactionDraft(
    draft: TransactionDraft,
    ctx: TransactionContext,
): Map<String, String> {
    val e = mutableMapOf<String, String>()

    // Adjust records may be negative but not zero, while every other type must be strictly
    // positive; for example -500 passes for adjust and fails for expense.
    if (!Money.isMinorAmount(draft.amount_minor) ||
        (if (draft.type == "adjust") draft.amount_minor == 0L else draft.amount_minor <= 0)
    ) {
        e["amount"] =
            if (draft.type == "adjust") "校准金额不能为 0" else "金额必须是大于 0 的整数分"
    }

    when {
        // The null case is checked first, so the range comparisons below only run on a present
        // date.
        draft.occurred_at == null -> e["occurred_at"] = "请选择日期"
        draft.occurred_at < MIN_OCCURRED_AT -> e["occurred_at"] = "日期过早"
        draft.occurred_at > ctx.now + MAX_FUTURE_DAYS * 24L * 3600 * 1000 -> e["occurred_at"] =
            "日期超出允许范围"
    }

    if (draft.merchant.length > 60) e["merchant"] = "名称最多 60 个字符"
    if (draft.note.length > 300) e["note"] = "备注最多 300 个字符"

    when (draft.type) {
        "transfer" -> {
            if (draft.from_account_id == null) e["from_account_id"] = "请选择来源账户"
            if (draft.to_account_id == null) e["to_account_id"] = "请选择目标账户"
            if (draft.from_account_id != null && draft.from_account_id == draft.to_account_id) {
                e["to_account_id"] = "来源与目标不能是同一个账户"
            }
            // The lookups also run when an id is null; they then return null, and the id null
            // checks above already cover that case.
            val fa = liveAccount(ctx, draft.from_account_id)
            val ta = liveAccount(ctx, draft.to_account_id)
            if (draft.from_account_id != null && fa == null) e["from_account_id"] = "来源账户不存在或已归档"
            if (draft.to_account_id != null && ta == null) e["to_account_id"] = "目标账户不存在或已归档"
            // This replaces any earlier to_account_id message. When both ids are the same, fa and
            // ta are one account, so the currencies match and the same-account message is kept.
            if (fa != null && ta != null && fa.currency != ta.currency) {
                e["to_account_id"] =
                    "${fa.currency} 与 ${ta.currency} 不能直接转账，请先建立换汇记录"
            }
            if (draft.category_id != null) e["category_id"] = "转账不需要分类"
        }
        "repayment" -> {
            if (draft.from_account_id == null) e["from_account_id"] = "请选择付款账户"
            if (draft.to_account_id == null) e["to_account_id"] = "请选择要还的账户"
            val fa = liveAccount(ctx, draft.from_account_id)
            val ta = liveAccount(ctx, draft.to_account_id)
            if (draft.from_account_id != null && fa == null) e["from_account_id"] = "付款账户不存在或已归档"
            if (draft.to_account_id != null && ta == null) e["to_account_id"] = "还款账户不存在或已归档"
            if (fa != null && ta != null && fa.id == ta.id) {
                e["to_account_id"] = "付款账户与还款账户不能相同"
            } else {
                if (fa != null && fa.role != AccountRole.ASSET) e["from_account_id"] = "付款账户必须是资产账户"
                if (ta != null && ta.role != AccountRole.LIABILITY) e["to_account_id"] = "还款只能还到负债账户"
                if (fa != null && ta != null && fa.currency != ta.currency) {
                    e["to_account_id"] =
                        "${fa.currency} 与 ${ta.currency} 不能直接还款，请先建立换汇记录"
                }
            }
            if (draft.category_id != null) e["category_id"] = "还款不需要分类"
        }
        "adjust" -> {
            if (draft.account_id == null) e["account_id"] = "请选择要校准的账户"
            else if (liveAccount(ctx, draft.account_id) == null) e["account_id"] = "账户不存在或已归档"
            if (draft.category_id != null) e["category_id"] = "余额校准不需要分类"
            // Adjust uses account_id only, so setting from or to replaces any earlier account_id
            // message.
            if (draft.from_account_id != null || draft.to_account_id != null) e["account_id"] =
                "余额校准只能关联一个账户"
        }
        else -> {
            // Every other type string lands here and must use account_id together with a category
            // whose type equals draft.type.
            if (draft.account_id == null) e["account_id"] = "请选择账户"
            else if (liveAccount(ctx, draft.account_id) == null) e["account_id"] = "账户不存在或已归档"

            if (draft.category_id == null) e["category_id"] = if (draft.type == "expense") "请选择支出分类" else "请选择收入分类"
            else {
                val cat = ctx.categories.firstOrNull { it.id == draft.category_id }
                if (cat == null) e["category_id"] = "分类不存在"
                else if (cat.archived_at != null) e["category_id"] = "该分类已停用"
                else if (cat.type != draft.type) {
                    // For example, an "income" category used on an expense draft produces a
                    // message saying it is an income category and cannot be used for this expense.
                    e["category_id"] = "${cat.name} 是" +
                        (if (cat.type == "income") "收入" else "支出") +
                        "分类，不能用于这笔" +
                        (if (draft.type == "income") "收入" else "支出")
                }
            }
        }
    }

    // The installment is looked up through account_id whatever the type, and only the first error
    // from validateInstallmentPlan is kept.
    draft.installment?.let { inst ->
        val acc = liveAccount(ctx, draft.account_id)
        when {
            draft.type != "expense" -> e["installment"] = "只有支出才能设置分期"
            acc == null || acc.role != AccountRole.LIABILITY -> e["installment"] =
                "分期只能挂在负债账户上"
            else -> validateInstallmentPlan(inst).firstOrNull()?.let { err ->
                e["installment"] = err
            }
        }
    }

    // An empty tag list passes; any id not found in ctx.tags fails the whole field.
    if (draft.tag_ids.any { id -> ctx.tags.none { it.id == id } }) e["tag_ids"] = "包含不存在的标签"

    return e
}

/**
 * 账户草稿校验。
 * 名称去除首尾空白后校验长度与重名，并校验币种、余额、额度、账单日与标签。
 */
fun validateAccountDraft(draft: AccountDraft, ctx: AccountValidationContext): Map<String, String> {
    val e = mutableMapOf<String, String>()
    // The trimmed name is compared case-insensitively with other live accounts, skipping
    // ctx.selfId, so "Cash " clashes with "cash".
    val name = draft.name.trim()
    when {
        name == "" -> e["name"] = "请输入账户名称"
        name.length > 20 -> e["name"] = "账户名称最多 20 个字符"
        ctx.accounts.any {
            it.id != ctx.selfId && it.archived_at == null &&
                it.name.trim().lowercase() == name.lowercase()
        } -> e["name"] = "已有同名账户"
    }
    if (!Money.isSupportedCurrency(draft.currency)) e["currency"] = "暂不支持该币种"

    // The opening balance sign follows the role: assets need zero or more, and liabilities need
    // zero or less, since debt is stored as a negative amount.
    val role = AccountType.from(draft.type).role
    when {
        !Money.isMinorAmount(draft.opening_balance_minor) -> e["opening_balance_minor"] = "期初余额格式不正确"
        role == AccountRole.ASSET && draft.opening_balance_minor < 0 ->
            e["opening_balance_minor"] = "资产账户期初余额不能为负"
        role == AccountRole.LIABILITY && draft.opening_balance_minor > 0 ->
            e["opening_balance_minor"] = "负债账户期初余额用负数表示欠款"
    }
    if (draft.credit_limit_minor != null && !Money.isMinorAmount(draft.credit_limit_minor)) {
        e["credit_limit_minor"] = "额度格式不正确"
    }
    val bd = draft.billing_day
    val rd = draft.repayment_day
    // 账单日与还款日只校验日期落在 1-28。
    if (bd != null || rd != null) {
        // Type and pairing errors are both reported under billing_day; the range checks run only
        // when both days are given.
        if (draft.type != AccountType.CREDIT.key) {
            e["billing_day"] = "只有信用卡才能设置账单日与还款日"
        } else if (bd == null || rd == null) {
            e["billing_day"] = "账单日与还款日需要一起设置"
        } else {
            if (bd !in 1..28) e["billing_day"] = "账单日需在 1 到 28 之间"
            if (rd !in 1..28) e["repayment_day"] = "还款日需在 1 到 28 之间"
        }
    }
    if (draft.tag_ids.any { id -> ctx.tags.none { it.id == id } }) e["tag_ids"] = "包含不存在的标签"
    return e
}

/** 记录是否属于某账户（任一侧）。 */
fun transactionBelongsToAccount(txn: Transaction, accountId: String): Boolean =
    txn.account_id == accountId ||
        txn.from_account_id == accountId ||
        txn.to_account_id == accountId
