/*
 * Pure calculations over snapshot data: they turn accounts, transactions, categories and tags into
 * balances, period totals, daily and monthly series, category and tag breakdowns, net-worth rows
 * and integrity issues, and never modify their inputs. Withdrawn transactions are dropped first
 * through liveTransactions. movementsOf feeds every balance, and netWorth and
 * outstandingLiabilities build on those balances. All expense figures go through expenseEntries,
 * so an installment expense is counted once per period on its recognition date rather than once on
 * its occurrence date. Sums are accumulated in minor units through Money.sum or Money.add.
 */
package plan.jiyiho.cn.tally.core

/**
 * 账本计算层：基于快照数据的纯计算函数，不修改任何输入。
 */

private const val UNASSIGNED = "__unassigned__"

// ── 快照 → FinanceData ─────────────────────────────────────────────────

/** 忽略 tags 字段；需要标签时用 [toTaggedFinanceData]。 */
fun Snapshot.toFinanceData(): FinanceData =
    SimpleFinanceData(accounts, transactions, categories)

/**
 * Same as toFinanceData but keeps the snapshot's tags, which tagBreakdown needs to resolve tag
 * names and colors.
 */
fun Snapshot.toTaggedFinanceData(): TaggedFinanceData =
    TaggedFinanceData(accounts, transactions, categories, tags)

// ── 生效流水与记账分录 ────────────────────────────────────────────────

/** 是否计入统计：被撤回 {live==false} 的流水不算任何账。 */
fun isLive(txn: Transaction): Boolean = txn.live

/**
 * Keeps input order; every statistic below starts from this list, so a transaction with live ==
 * false counts toward no total.
 */
fun liveTransactions(transactions: List<Transaction>): List<Transaction> = transactions.filter(::isLive)

/**
 * 一笔流水对各账户证据余额的变动分录。
 * 除金额格式外不做业务校验。
 */
fun movementsOf(txn: Transaction): List<Movement> {
    // The amount format check runs before the live check, so a withdrawn transaction with a
    // malformed amount is still checked here.
    Money.assertMinor(txn.amount_minor, "交易金额")
    if (!isLive(txn)) return emptyList() // 已撤回：不产生任何现金流分录
    // 不影响余额的流水不动任何账户余额。
    if (!txn.affects_balance) return emptyList()
    // Returns at most two legs; any type other than adjust, income and expense, such as transfer
    // or repayment, is handled by the two-account branch.
    return when (txn.type) {
        "adjust", "income" -> {
            // A missing account yields no movement instead of an error; integrityIssues is what
            // reports the missing account.
            val accountId = txn.account_id ?: return emptyList()
            listOf(Movement(accountId, txn.amount_minor))
        }
        "expense" -> {
            val accountId = txn.account_id ?: return emptyList()
            // 分期流水对该账户的现金流出 = 分期计划总额；普通支出 = amount_minor。
            val cashOutflow = txn.installment?.total_minor ?: txn.amount_minor
            listOf(Movement(accountId, -cashOutflow))
        }
        else -> {
            // Both ends are required, otherwise nothing moves. A transfer of 500 from A to B
            // yields A -500 and B +500, so the sum over all accounts is unchanged.
            val fromAccountId = txn.from_account_id ?: return emptyList()
            val toAccountId = txn.to_account_id ?: return emptyList()
            listOf(
                Movement(fromAccountId, -txn.amount_minor),
                Movement(toAccountId, txn.amount_minor),
            )
        }
    }
}

// ── 证据余额 ──────────────────────────────────────────────────────────

fun indexAccounts(accounts: List<Account>): Map<String, Account> = accounts.associateBy { it.id }

/** 单个账户的证据余额：期初余额 + 该账户的全部分录。 */
fun balanceOfMinor(account: Account, transactions: List<Transaction>): Long {
    // No live filter is needed here, because movementsOf already returns an empty list for
    // withdrawn transactions.
    val legs = transactions
        .flatMap { txn -> movementsOf(txn).filter { it.account_id == account.id }.map { it.delta_minor } }
    return Money.sum(listOf(account.opening_balance_minor) + legs, "${account.name} 余额")
}

/**
 * Whole-book version of balanceOfMinor: all movements are grouped by account in one pass instead
 * of scanning the transactions once per account.
 */
fun balancesByAccount(data: FinanceData): Map<String, Long> {
    val movementsByAccount = liveTransactions(data.transactions)
        .flatMap(::movementsOf)
        .groupBy({ it.account_id }, { it.delta_minor })
    // An account without movements keeps its opening balance. Movements for ids that match no
    // account are grouped but never read, so they appear in no result.
    return data.accounts.associate { account ->
        account.id to Money.sum(listOf(account.opening_balance_minor) + movementsByAccount[account.id].orEmpty())
    }
}

// ── 区间汇总 ──────────────────────────────────────────────────────────

fun periodSummary(transactions: List<Transaction>, range: TimeRange): PeriodSummary {
    var incomeCount = 0
    var incomeMinor = 0L
    var transferTxns = 0
    var repaymentCount = 0
    var adjustCount = 0
    // Only income and the non-expense counts come from this loop. Every type not matched below,
    // such as transfer, counts as a transfer.
    for (txn in liveTransactions(transactions)) {
        if (!inRange(txn.occurred_at, range)) continue
        when (txn.type) {
            // 内部往来不计真实收入。
            "income" -> {
                incomeCount += 1
                incomeMinor = Money.sum(listOf(incomeMinor, txn.amount_minor), "收入合计")
            }
            "expense" -> Unit // 支出按期入账(分期摊到各期)，由下方 expenseEntries 统一计。
            "repayment" -> repaymentCount += 1
            "adjust" -> adjustCount += 1
            else -> transferTxns += 1
        }
    }
    // 支出 = 各支出流水按期入账金额之和(expenseEntries)。
    var expenseCount = 0
    var expenseMinor = 0L
    // expense_count counts entries rather than transactions, so a three-period installment with
    // all periods in range adds 3.
    for (entry in expenseEntries(transactions, range)) {
        expenseMinor = Money.sum(listOf(expenseMinor, entry.amount_minor), "支出合计")
        expenseCount += 1
    }
    // net = income − expense. For example, income 5000 and expense 7000 give net_minor -2000.
    return PeriodSummary(
        income_minor = incomeMinor,
        expense_minor = expenseMinor,
        net_minor = Money.sum(listOf(incomeMinor, -expenseMinor), "结余"),
        income_count = incomeCount,
        expense_count = expenseCount,
        transfer_count = transferTxns,
        repayment_count = repaymentCount,
        adjust_count = adjustCount,
    )
}

// ── 支出入账（分期摊到各持有期）─────────────────────────────────────────

/**
 * 展平为"有效支出条目"列表：普通支出一条(发生日)；分期支出每期一条(起息日) —— 按期把总额
 * 摊进各期(非真插 N 条假流水)。引用分类/标签 id 不复制字符串，聚合层现取。
 */
fun expenseEntries(transactions: List<Transaction>, range: TimeRange): List<ExpenseEntry> {
    val entries = mutableListOf<ExpenseEntry>()
    // Each entry keeps a reference to its source transaction, which tagBreakdown uses to group
    // entries back by transaction id.
    for (txn in liveTransactions(transactions)) {
        if (txn.type != "expense") continue
        val plan = txn.installment
        // An installment plan with no periods falls back to the plain-expense path: one entry for
        // amount_minor on occurred_at.
        if (plan != null && plan.periods.isNotEmpty()) {
            for (period in plan.periods) {
                // Periods with zero or negative amounts produce no entry.
                if (period.amount_minor <= 0L) continue
                // Range membership is tested per period on its recognition date, so only the
                // periods that fall in the range contribute. For example, a 3-period plan whose
                // recognition dates fall in January, February and March contributes only its
                // February period to a February range.
                val when_ = installmentRecognitionAt(txn.occurred_at, period)
                if (!inRange(when_, range)) continue
                entries += ExpenseEntry(
                    transaction = txn,
                    occurred_at = when_,
                    amount_minor = period.amount_minor,
                    category_id = txn.category_id,
                    tag_ids = txn.tag_ids,
                    installment_index = period.index,
                )
            }
        } else if (inRange(txn.occurred_at, range)) {
            entries += ExpenseEntry(
                transaction = txn,
                occurred_at = txn.occurred_at,
                amount_minor = txn.amount_minor,
                category_id = txn.category_id,
                tag_ids = txn.tag_ids,
            )
        }
    }
    return entries
}

// ── 日收支汇总 ────────────────────────────────────────────────────────

fun dailyTotals(transactions: List<Transaction>, range: TimeRange): Map<Long, DayTotal> {
    // 只有真实收入进入收入，内部往来不算收入。
    class Bucket { var expense = 0L; var income = 0L; var count = 0 }
    // Days are keyed by startOfDay; a day appears only if it has at least one income transaction
    // or expense entry in range.
    val buckets = mutableMapOf<Long, Bucket>()
    for (txn in liveTransactions(transactions)) {
        // 收入按发生日。
        if (txn.type == "income" && inRange(txn.occurred_at, range)) {
            val epochDay = startOfDay(txn.occurred_at)
            val bucket = buckets.getOrPut(epochDay) { Bucket() }
            bucket.income = Money.sum(listOf(bucket.income, txn.amount_minor), "当日收入合计")
            bucket.count += 1
        }
    }
    // 支出按入账日（分期摊各期）。
    for (entry in expenseEntries(transactions, range)) {
        val epochDay = startOfDay(entry.occurred_at)
        val bucket = buckets.getOrPut(epochDay) { Bucket() }
        bucket.expense = Money.sum(listOf(bucket.expense, entry.amount_minor), "当日支出合计")
        // count mixes income transactions and expense entries, so one installment period and one
        // income on the same day give count 2.
        bucket.count += 1
    }
    // The sorted map makes the result iterate in ascending epoch-day order.
    return buckets.toSortedMap().mapValues {
        val b = it.value
        DayTotal(
            epoch_day = it.key,
            income_minor = b.income,
            expense_minor = b.expense,
            net_minor = Money.sum(listOf(b.income, -b.expense), "当日结余"),
            count = b.count,
        )
    }
}

// ── 分类占比 ──────────────────────────────────────────────────────────

fun categoryBreakdown(
    data: FinanceData,
    range: TimeRange,
    kind: String, // "expense" | "income"
): List<CategoryTotal> {
    // 支出口统一从 expenseEntries 取(分期按期入账)，引用 category_id 现取、不复制。
    // 其它口径取区间内类型等于 kind 的流水。
    val buckets = mutableMapOf<String, AmountCountBucket>()
    // Total of the chosen kind across all categories; it is the denominator for each share.
    var grandTotal = 0L
    // Only "expense" takes the installment-aware path. Any other kind, income included, is matched
    // by equality against txn.type and counted by its full amount on its occurrence date.
    if (kind == "expense") {
        for (entry in expenseEntries(data.transactions, range)) {
            // Entries without a category collect under one sentinel key. Since no category id is
            // expected to match it, they show the fallback name, icon and color below.
            val categoryId = entry.category_id ?: UNASSIGNED
            val bucket = buckets.getOrPut(categoryId) { AmountCountBucket() }
            bucket.amount = Money.sum(listOf(bucket.amount, entry.amount_minor), "分类合计")
            bucket.count += 1
            grandTotal = Money.sum(listOf(grandTotal, entry.amount_minor), "分类总计")
        }
    } else {
        for (txn in liveTransactions(data.transactions)) {
            if (txn.type != kind || !inRange(txn.occurred_at, range)) continue
            val categoryId = txn.category_id ?: UNASSIGNED
            val bucket = buckets.getOrPut(categoryId) { AmountCountBucket() }
            bucket.amount = Money.sum(listOf(bucket.amount, txn.amount_minor), "分类合计")
            bucket.count += 1
            grandTotal = Money.sum(listOf(grandTotal, txn.amount_minor), "分类总计")
        }
    }

    val categoryById = indexAccountsCategory(data.categories)
    return buckets.map { (categoryId, bucket) ->
        val category = categoryById[categoryId]
        // share = bucket / grandTotal. For example, categories totalling 300 and 100 give 0.75 and
        // 0.25. An empty range gives 0.0 instead of dividing by zero.
        CategoryTotal(
            category_id = categoryId,
            name = category?.name ?: "未分类",
            icon = category?.icon ?: "tag",
            color = category?.color ?: "#A6A69F",
            amount_minor = bucket.amount,
            count = bucket.count,
            share = if (grandTotal == 0L) 0.0 else bucket.amount.toDouble() / grandTotal,
        )
    }.sortedByDescending { it.amount_minor }
}

private fun indexAccountsCategory(categories: List<Category>): Map<String, Category> =
    categories.associateBy { it.id }

// ── 分类子树 ──────────────────────────────────────────────────────────

/** 某分类的子树 id 集合：节点自身 + 全部后代（反复扫描直到不再增长）。 */
fun categorySubtreeIds(categories: List<Category>, categoryId: String): Set<String> {
    // The starting id is always in the result, even if no category has that id. Trace with root A
    // and categories [C(parent B), B(parent A)]: pass 1 adds B, pass 2 adds C, pass 3 adds nothing
    // and the loop stops, giving {A, B, C}.
    val ids = linkedSetOf(categoryId)
    var grew = true
    while (grew) {
        grew = false
        for (category in categories) {
            val parentId = category.parent_id ?: continue
            // add returns false for ids already present, so the set only grows and the loop ends
            // even if parent links form a cycle.
            if (parentId in ids && ids.add(category.id)) grew = true
        }
    }
    return ids
}

/** 分类被引用次数：子树内活流水条数。 */
fun categoryUsage(
    categories: List<Category>,
    transactions: List<Transaction>,
    categoryId: String,
): Int {
    val subtree = categorySubtreeIds(categories, categoryId)
    // Live transactions of any type are counted if their category lies anywhere in the subtree, so
    // a parent's usage includes all of its descendants.
    return liveTransactions(transactions).count { it.category_id != null && it.category_id in subtree }
}

// ── 流水币种（由账户决定）────────────────────────────────────────────────

/** 一笔流水的主币种：依次看 account_id、from_account_id、to_account_id 对应账户；找不到回落 fallback。 */
fun transactionCurrency(txn: Transaction, accounts: List<Account>, fallback: String): String {
    // Only the first non-null id is looked up. If account_id is set but matches no account, from
    // and to are not tried and fallback is returned.
    val accountId = txn.account_id ?: txn.from_account_id ?: txn.to_account_id
    return accounts.firstOrNull { it.id == accountId }?.currency ?: fallback
}

// ── 按月聚合 ──────────────────────────────────────────────────────────

fun monthlySeries(transactions: List<Transaction>, range: TimeRange): List<MonthlyPoint> {
    // 收入按发生月，支出按期入账（分期摊各期）。
    class Bucket { var income = 0L; var expense = 0L }
    val buckets = mutableMapOf<String, Bucket>()

    for (txn in liveTransactions(transactions)) {
        if (!inRange(txn.occurred_at, range)) continue
        // Any live transaction in range, even a transfer, creates its month's bucket, so such a
        // month still appears as a point with zero totals.
        val month = monthKey(txn.occurred_at)
        val bucket = buckets.getOrPut(month) { Bucket() }
        if (txn.type == "income") {
            bucket.income = Money.add(bucket.income, txn.amount_minor)
        }
    }
    for (entry in expenseEntries(transactions, range)) {
        val month = monthKey(entry.occurred_at)
        val bucket = buckets.getOrPut(month) { Bucket() }
        bucket.expense = Money.add(bucket.expense, entry.amount_minor)
    }

    // Months are ordered by comparing the monthKey strings.
    return buckets.map { (key, bucket) ->
        MonthlyPoint(
            key = key,
            income_minor = bucket.income,
            expense_minor = bucket.expense,
            net_minor = Money.add(bucket.income, -bucket.expense),
        )
    }.sortedBy { it.key }
}

/** 各月支出的平均值。 */
fun monthlyAverageExpense(points: List<MonthlyPoint>): Long {
    // With no points there is nothing to average, so 0 is returned instead of dividing by zero.
    if (points.isEmpty()) return 0L
    val total = Money.sum(points.map { it.expense_minor })
    val count = points.size.toLong()
    // Adding count/2 before dividing rounds half up for non-negative totals. For example, 5 over 2
    // months gives (5+1)/2 = 3, and 1000 over 3 months gives 333. Months with zero expense still
    // count in the divisor.
    return (total + count / 2) / count // 四舍五入
}

// ── 大额支出 ──────────────────────────────────────────────────────────

/** 区间内前 N 大笔支出（按金额降序，并列按时间新→旧）。
 *  语义经 [expenseEntries]：普通支出 = 发生日全额；分期 = 各期各算一笔，
 *  时间取 [ExpenseEntry.occurred_at]=入账日。*/
fun topExpenses(transactions: List<Transaction>, range: TimeRange, limit: Int): List<ExpenseEntry> =
    expenseEntries(transactions, range)
        .sortedWith(
            compareByDescending<ExpenseEntry> { it.amount_minor }
                .thenByDescending { it.occurred_at },
        )
        .take(limit)

// ── 资产负债 ──────────────────────────────────────────────────────────

fun netWorth(data: FinanceData): NetWorthSnapshot =
    snapshotOf(data, balancesByAccount(data)) { it.archived_at == null }

/**
 * 按给定余额聚合资产负债，按 currency 分桶、币种不折算。口径：负债角色且余额 <0 才计负债；
 * 负债角色余额 ≥0 且计入资产时按资产计；其余账户计入资产时计资产，否则只计 excluded_count。
 * include_in_net_worth=false 的账户仅计 excluded_count、不进任何合计。
 */
private fun snapshotOf(
    data: FinanceData,
    balances: Map<String, Long>,
    inScope: (Account) -> Boolean,
): NetWorthSnapshot {
    // Only accounts in scope that count toward net worth create a currency bucket; currencies are
    // never converted into one another.
    val buckets = mutableMapOf<String, CurrencyBucket>()
    var excluded = 0
    for (account in data.accounts) {
        if (!inScope(account)) continue
        // Archived accounts fail inScope in netWorth and are skipped above, so they do not add to
        // excluded_count.
        if (!account.include_in_net_worth) { excluded += 1; continue } // 不计入净资产的账户
        // An account with no entry in balances is treated as balance 0.
        val balance = balances[account.id] ?: 0L
        // The bucket is created before the role check. A currency whose accounts add nothing, such
        // as a liability with balance ≥ 0 and include_in_assets false, still gets a row with zero
        // totals.
        val bucket = buckets.getOrPut(account.currency) { CurrencyBucket() }
        when (account.role) {
            AccountRole.LIABILITY -> {
                // For example, a liability balance of -500 adds 500 to totalLiabilities and -500
                // to netWorth.
                if (balance < 0) { // 真负债：欠钱，进净资产
                    bucket.totalLiabilities = Money.add(bucket.totalLiabilities, -balance)
                    bucket.netWorth = Money.add(bucket.netWorth, balance)
                } else if (account.include_in_assets) { // 溢缴/退款：计入资产
                    bucket.totalAssets = Money.add(bucket.totalAssets, balance)
                    bucket.netWorth = Money.add(bucket.netWorth, balance)
                }
            }
            else -> {
                if (account.include_in_assets) {
                    bucket.totalAssets = Money.add(bucket.totalAssets, balance)
                    bucket.netWorth = Money.add(bucket.netWorth, balance)
                } else excluded += 1
            }
        }
    }
    // Rows are sorted by currency code, so the output order is stable whatever the account order.
    val rows = buckets.map { (currency, bucket) ->
        CurrencyWorth(currency, bucket.totalAssets, bucket.totalLiabilities, bucket.netWorth)
    }.sortedBy { it.currency }
    // single_currency is set only when exactly one row exists; with no rows it is null and
    // mixed_currency is false.
    return NetWorthSnapshot(
        by_currency = rows,
        single_currency = if (rows.size == 1) rows[0] else null,
        mixed_currency = rows.size > 1,
        excluded_accounts = excluded,
        balances = balances,
    )
}

/**
 * 未清负债 = 真负债（欠钱），与净资产同口径：负债角色且负余额才算，
 * 负债角色却为正（溢缴/退款）不算未清。
 */
fun outstandingLiabilities(data: FinanceData): List<LiabilityOwed> {
    // Reuses netWorth so that liability totals and balances follow the same rules as the net-worth
    // view.
    val worth = netWorth(data)
    // 真负债按币种的账户数（只数负余额 = 真欠款）。
    val accountsByCurrency = mutableMapOf<String, Int>()
    for (account in data.accounts) {
        // Same filter as the liability path of snapshotOf: not archived, liability role and
        // counted in net worth, so the account count matches the summed liabilities.
        if (account.archived_at != null || account.role != AccountRole.LIABILITY || !account.include_in_net_worth) continue
        if ((worth.balances[account.id] ?: 0L) < 0) {
            accountsByCurrency[account.currency] = (accountsByCurrency[account.currency] ?: 0) + 1
        }
    }
    // Currencies whose liability total is zero are dropped. For example, two cards in one currency
    // at -300 and -200 give total 500 with account count 2.
    return worth.by_currency
        .filter { it.total_liabilities_minor > 0 }
        .map { LiabilityOwed(it.currency, it.total_liabilities_minor, accountsByCurrency[it.currency] ?: 0) }
}

// ── 标签聚合 ──────────────────────────────────────────────────────────

/** 支出/收入归因口径：
 *  - 收入：整笔归每个所挂标签（发生日落区间）。
 *  - 支出：按期入账金额之和，区间命中看各期入账日；占比分母为区间内全部支出。
 *  - 转账/还款只计笔数；调账不计入任何合计。
 */
fun tagBreakdown(data: TaggedFinanceData, range: TimeRange): List<TagTotal> {
    val categoryById = indexAccountsCategory(data.categories)
    val tagById = data.tags.associateBy { it.id }

    // 区间内支出分笔(已按期入账)按流水分组，同时累计总支出作占比分母。
    var expenseTotal = 0L
    // Entries are grouped by the source transaction's id, so the tag loop below can attribute
    // exactly the periods that fell in range.
    val entriesByTxn = mutableMapOf<String, MutableList<ExpenseEntry>>()
    for (entry in expenseEntries(data.transactions, range)) {
        expenseTotal = Money.sum(listOf(expenseTotal, entry.amount_minor), "标签口径总支出")
        entriesByTxn.getOrPut(entry.transaction.id) { mutableListOf() } += entry
    }

    val buckets = mutableMapOf<String, TagBucket>()
    for (txn in liveTransactions(data.transactions)) {
        val entries = entriesByTxn[txn.id]
        val isExpense = txn.type == "expense"
        // Expense transactions skip the occurrence-date check, because their in-range periods are
        // already decided by expenseEntries; an expense with none in range contributes nothing.
        if (!isExpense && !inRange(txn.occurred_at, range)) continue
        if (txn.tag_ids.isEmpty()) continue
        for (tagId in txn.tag_ids) {
            if (tagId !in tagById) continue
            // The bucket is created before the type switch, so a tag on an in-range adjust, or on
            // an expense with no entries in range, still appears with zero totals.
            val bucket = buckets.getOrPut(tagId) { TagBucket() }
            when (txn.type) {
                // 支出：按期入账金额挂标签归因(分期摊到各期)。
                "expense" -> {
                    for (entry in entries.orEmpty()) {
                        bucket.expense = Money.sum(listOf(bucket.expense, entry.amount_minor), "标签支出合计")
                        bucket.expenseCount += 1
                        // Entries without a category still count in the tag's expense but are left
                        // out of by_category, so the slices can sum to less than the tag's
                        // expense.
                        val categoryId = entry.category_id ?: continue
                        val cat = bucket.cats.getOrPut(categoryId) { AmountCountBucket() }
                        cat.amount = Money.sum(listOf(cat.amount, entry.amount_minor), "标签分类合计")
                        cat.count += 1
                    }
                }
                "income" -> {
                    bucket.income = Money.sum(listOf(bucket.income, txn.amount_minor), "标签收入合计")
                    bucket.incomeCount += 1
                }
                "repayment" -> bucket.repaymentCount += 1
                "adjust" -> Unit // 调账不计入标签合计
                else -> bucket.transferCount += 1
            }
        }
    }

    // share uses the total of all expenses in range as denominator. A transaction with two tags
    // counts fully in both, so shares across tags can add up to more than 1.
    return buckets.mapNotNull { (tagId, bucket) ->
        val tag = tagById[tagId] ?: return@mapNotNull null
        TagTotal(
            tag_id = tagId,
            name = tag.name,
            color = tag.color,
            expense_minor = bucket.expense,
            income_minor = bucket.income,
            net_minor = Money.sum(listOf(bucket.income, -bucket.expense), "标签净额"),
            expense_count = bucket.expenseCount,
            income_count = bucket.incomeCount,
            transfer_count = bucket.transferCount,
            repayment_count = bucket.repaymentCount,
            share = if (expenseTotal == 0L) 0.0 else bucket.expense.toDouble() / expenseTotal,
            by_category = bucket.cats.map { (categoryId, amount) ->
                val category = categoryById[categoryId]
                TagCategorySlice(
                    category_id = categoryId,
                    name = category?.name ?: "未分类",
                    icon = category?.icon ?: "tag",
                    color = category?.color ?: "#A6A69F",
                    amount_minor = amount.amount,
                    count = amount.count,
                )
            }.sortedByDescending { it.amount_minor },
        )
    }.sortedWith(compareByDescending<TagTotal> { it.expense_minor }.thenByDescending { it.income_minor })
}

// ── 完整性校验 ────────────────────────────────────────────────────────

/**
 * 语义校验 —— 不跳过非法记录，逐条报出：重复 id、金额合法性、账户/分类引用、
 * 调账/转账/还款的账户形态、分期计划及其每期关联的还款。
 */
fun integrityIssues(data: FinanceData): List<IntegrityIssue> {
    // Every transaction, live or withdrawn, is checked. Issues come out grouped per transaction,
    // in input order.
    val accountIds = data.accounts.map { it.id }.toHashSet()
    val categoryIds = data.categories.map { it.id }.toHashSet()
    val issues = mutableListOf<IntegrityIssue>()

    // 按 id→流水索引，供分期每期 repayment_id 核对。
    val txnById = data.transactions.associateBy { it.id }

    // A duplicate is reported on its second and each later occurrence, not on the first.
    val seenTxnIds = HashSet<String>()
    for (txn in data.transactions) {
        if (!seenTxnIds.add(txn.id)) {
            issues += IntegrityIssue("duplicate_id", "交易 ID 重复：${txn.id}", txn.id)
        }
        // 调账金额非零即可（可负）；其余类型金额必须 >0。
        val amountOk =
            Money.isMinorAmount(txn.amount_minor) && if (txn.type == "adjust") {
                // For example, an adjust of -300 is valid, while an expense of 0 or -300 is
                // reported as bad_amount.
                txn.amount_minor != 0L
            } else {
                txn.amount_minor > 0L
            }
        if (!amountOk) {
            issues += IntegrityIssue("bad_amount", "交易金额非法：${txn.id}", txn.id)
        }

        // Adjust must name exactly account_id, with neither transfer end and no category.
        if (txn.type == "adjust") {
            if (txn.account_id == null) {
                issues += IntegrityIssue("missing_account", "余额校准缺少账户：${txn.id}", txn.id)
            }
            if (txn.from_account_id != null || txn.to_account_id != null) {
                issues += IntegrityIssue(
                    "adjust_with_two_accounts", "余额校准只能关联一个账户：${txn.id}", txn.id,
                )
            }
            if (txn.category_id != null) {
                issues += IntegrityIssue(
                    "adjust_with_category", "余额校准不需要分类：${txn.id}", txn.id,
                )
            }
        } else if (isTwoAccountType(txn.type)) {
            // 转账/还款为两端账户制：缺端或来源=目标都是非法。
            val name = if (txn.type == "repayment") "还款" else "转账"
            // A missing end is reported instead of the self check; the self check runs only when
            // both ends are present.
            if (txn.from_account_id == null || txn.to_account_id == null) {
                val code = if (txn.type == "repayment") {
                    "incomplete_repayment"
                } else {
                    "incomplete_transfer"
                }
                issues += IntegrityIssue(code, "${name}缺少账户：${txn.id}", txn.id)
            } else if (txn.from_account_id == txn.to_account_id) {
                val code = if (txn.type == "repayment") {
                    "self_repayment"
                } else {
                    "self_transfer"
                }
                issues += IntegrityIssue(code, "${name}来源与目标相同：${txn.id}", txn.id)
            }
        } else if (txn.account_id == null) {
            issues += IntegrityIssue("missing_account", "交易缺少账户：${txn.id}", txn.id)
        }

        // All three account fields are checked independently, so one transaction can yield several
        // unknown_account issues.
        for (accountId in listOf(txn.account_id, txn.from_account_id, txn.to_account_id)) {
            if (accountId != null && accountId !in accountIds) {
                issues += IntegrityIssue(
                    "unknown_account", "交易引用了不存在的账户：$accountId", txn.id,
                )
            }
        }
        val categoryId = txn.category_id
        // 转账/还款不归分类，不查分类引用。
        if (categoryId != null &&
            !isTwoAccountType(txn.type) &&
            categoryId !in categoryIds
        ) {
            issues += IntegrityIssue(
                "unknown_category", "交易引用了不存在的分类：$categoryId", txn.id,
            )
        }

        // 分期计划只能挂在负债账户的支出上，且计划本身须完整、每期关联的还款须存在。
        val installment = txn.installment
        if (installment != null) {
            // A non-expense with a plan gets installment_on_non_expense, and the plan is still
            // validated below.
            if (txn.type != "expense") {
                issues += IntegrityIssue(
                    "installment_on_non_expense",
                    "分期计划只能挂在支出上：${txn.id}",
                    txn.id,
                )
            } else {
                val sourceId = txn.account_id
                // A missing account_id or an unknown id counts the same as a non-liability
                // account.
                val source = if (sourceId != null) data.accounts.firstOrNull { it.id == sourceId } else null
                if (source == null || source.role != AccountRole.LIABILITY) {
                    issues += IntegrityIssue(
                        "installment_on_non_liability",
                        "分期计划只能挂在负债账户上：${txn.id}",
                        txn.id,
                    )
                }
            }
            // Only the first problem found by validateInstallmentPlan is reported.
            val planProblem = validateInstallmentPlan(installment).firstOrNull()
            if (planProblem != null) {
                issues += IntegrityIssue(
                    "bad_installment_plan",
                    "分期计划不完整（$planProblem）：${txn.id}",
                    txn.id,
                )
            }
            for (period in installment.periods) {
                // 未关联还款的期不核对。
                val refId = period.repayment_id ?: continue
                // The referenced transaction must exist and have type repayment; its live flag is
                // not checked. With duplicate ids, txnById holds the last occurrence.
                if (txnById[refId]?.type != "repayment") {
                    issues += IntegrityIssue(
                        "installment_missing_repayment",
                        "第 ${period.index} 期关联的还款不存在：${txn.id}",
                        txn.id,
                    )
                }
            }
        }
    }
    // An empty list means no issue was found.
    return issues
}
