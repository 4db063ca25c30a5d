/*
 * Derives savings-goal progress, completion moments, per-currency summaries and per-account
 * reserved amounts from goals and their allocation entries, then validates drafts, deposits,
 * withdrawals and stored data. Totals read only live, nonzero entries, so a soft-deleted or zero
 * entry has no effect on progress. The integrity scan also counts soft-deleted entries. The
 * validators reuse the same totals: `savingsCommittedByAccount` feeds `markableBalanceMinor`,
 * which then limits goal edits and deposits. Every function is pure over the lists it receives and
 * shares no state.
 */
package plan.jiyiho.cn.tally.core

import kotlin.math.roundToInt

/** 攒钱目标名最多字符数（超出拒绝，不静默截断）。 */
const val SAVINGS_GOAL_NAME_MAX = 30

/**
 * 生效（未软删）的分配条目。
 */
fun liveSavingsEntries(entries: List<SavingsEntry>): List<SavingsEntry> = entries.filter { it.live }

/**
 * 每个目标当前已攒金额。
 * 不含无进度效应的 0 条目；键仅含出现过有效条目的目标。金额求和套 Money.sum 显式防溢出。
 */
fun savingsSavedByGoal(entries: List<SavingsEntry>): Map<String, Long> =
    entries.filter { it.live }
        .filter { it.amount_minor != 0L }
        .groupBy { it.goal_id }
        .mapValues { (_, rows) -> Money.sum(rows.map { it.amount_minor }, "攒钱目标合计") }

/** 某目标的生效且金额非 0 的分配条目。 */
private fun entriesOfGoal(entries: List<SavingsEntry>, goalId: String): List<SavingsEntry> =
    entries.filter { it.live && it.goal_id == goalId && it.amount_minor != 0L }

/**
 * 该目标原始流水（分配正数 / 调减负数）按 occurred_at、created_at、id 排序回放，
 * 首次累计达到目标即完成瞬刻；没达成 / 零目标 → null。
 */
fun savingsEverCompletedAt(goal: SavingsGoal, entries: List<SavingsEntry>): Long? {
    // A zero or negative target has no completion moment, even though a saved amount of 0 would
    // already meet it.
    if (goal.target_minor <= 0) return null
    var saved = 0L
    // Sorting by created_at and then id gives a fixed order when entries share occurred_at. For
    // example, with target 60 and entries +50, -30, +40, the running total is 50, 20, 60, so the
    // third entry's occurred_at is returned.
    for (entry in entriesOfGoal(entries, goal.id).sortedWith(compareBy({ it.occurred_at }, { it.created_at }, { it.id }))) {
        saved = Money.add(saved, entry.amount_minor)
        // The first crossing wins, even if later withdrawals drop the total below the target
        // again.
        if (saved >= goal.target_minor) return entry.occurred_at
    }
    return null
}

/** 单目标进度；金额语义见 [SavingsProgress]。completed 按当前已攒是否达到正数目标判定。 */
fun savingsProgressOf(goal: SavingsGoal, entries: List<SavingsEntry>): SavingsProgress {
    // A goal with no live nonzero entries has saved 0.
    val saved = savingsSavedByGoal(entries)[goal.id] ?: 0L
    val target = Money.assertMinor(goal.target_minor, "目标金额")
    // Remaining is clamped at 0 once saved reaches the target. For example, with target 100 and
    // saved 120, remaining is 0.
    val remaining = if (saved >= target) 0L else target - saved
    // The ratio is clamped to [0, 1], so a negative net saved gives 0. For example, saved 250
    // against target 1000 gives 0.25, which becomes percent 25.
    val ratio: Double = if (target <= 0L) 0.0
        else (saved.toDouble() / target).coerceIn(0.0, 1.0)
    // 完成态取数值达标；完成瞬刻由流水回放得出，首次累计达标即记。
    val everCompleted = saved >= target && target > 0
    // Replay runs only for goals that are currently complete, so a goal that once crossed the
    // target and then fell back has null.
    val completed_at = if (everCompleted) savingsEverCompletedAt(goal, entries) else null
    // Only deposits (positive entries) are counted, so withdrawals do not add to entry_count.
    val entryCount = entriesOfGoal(entries, goal.id).count { it.amount_minor > 0L }
    return SavingsProgress(
        goal = goal,
        saved_minor = saved,
        target_minor = target,
        remaining_minor = remaining,
        progress = ratio,
        percent = (ratio * 100).roundToInt().coerceIn(0, 100),
        completed = everCompleted,
        completed_at = completed_at,
        entry_count = entryCount,
    )
}

/**
 * 攒钱总览：进行中在前（按创建时间升序），已完成在后（按完成瞬刻降序）；
 * 按币种汇总与卡片同一份进度数据，多币种金额不相加。
 */
fun savingsOverview(goals: List<SavingsGoal>, entries: List<SavingsEntry>): SavingsOverview {
    // false sorts before true, so in-progress goals come first, ordered by created_at. Completed
    // goals all get key 0 here, so completed_at descending decides their order, and a null
    // completed_at is treated as 0 and sorts last.
    val progresses = goals
        .map { savingsProgressOf(it, entries) }
        .sortedWith(
            compareBy<SavingsProgress> { it.completed }
                .thenBy { if (it.completed) 0L else it.goal.created_at }
                .thenByDescending { it.completed_at ?: 0L },
        )
    // Each currency is summed separately, and the groups are then ordered by currency code.
    val byCurrency = progresses.groupBy { it.goal.currency }
        .map { (currency, rows) ->
            val saved = Money.sum(rows.map { it.saved_minor }, "攒钱已攒合计")
            val target = Money.sum(rows.map { it.target_minor }, "攒钱目标合计")
            val ratio: Double = if (target <= 0L) 0.0
                else (saved.toDouble() / target).coerceIn(0.0, 1.0)
            SavingsCurrencyTotal(
                currency = currency,
                saved_minor = saved,
                target_minor = target,
                goal_count = rows.size,
                completed_count = rows.count { it.completed },
                progress = ratio,
                percent = (ratio * 100).roundToInt().coerceIn(0, 100),
            )
        }
        .sortedBy { it.currency }
    // single_currency is set only when exactly one currency group exists. With no goals,
    // by_currency is empty, single_currency is null and mixed_currency is false.
    return SavingsOverview(
        goals = progresses,
        by_currency = byCurrency,
        single_currency = byCurrency.singleOrNull(),
        mixed_currency = byCurrency.size > 1,
    )
}

/** 给定目标在各账户上的已攒合计（已攒为 0 的目标不计入）。 */
fun savingsCommittedByAccount(goals: List<SavingsGoal>, entries: List<SavingsEntry>): Map<String, Long> {
    val saved = savingsSavedByGoal(entries)
    // Goals whose net saved is not zero, negative ones included, count toward their account.
    // Several goals on one account are summed together.
    return goals.mapNotNull { goal ->
        val committed = saved[goal.id] ?: 0L
        if (committed == 0L) null else goal.account_id to committed
    }.groupBy({ it.first }, { it.second }).mapValues { (_, v) -> Money.sum(v, "账户可标记合计") }
}

/** 账户「可标记」= 余额 - 已攒合计，最少为 0。 */
fun markableBalanceMinor(balanceMinor: Long, committedMinor: Long): Long =
    if (balanceMinor - committedMinor <= 0) 0 else balanceMinor - committedMinor

/**
 * A missing balance or commitment counts as 0. For example, balance 1000 with 300 committed gives
 * 700, and balance 500 with 800 committed gives 0.
 */
fun accountMarkableMinor(
    accountId: String,
    balances: Map<String, Long>,
    goals: List<SavingsGoal>,
    entries: List<SavingsEntry>,
): Long = markableBalanceMinor(balances[accountId] ?: 0L, savingsCommittedByAccount(goals, entries)[accountId] ?: 0L)

/**
 * 目标草稿校验器，返回按字段路由的人话文案；空表示通过。
 * @param selfId 编辑自身时传，从「其他目标占用」里剔除自己。
 */
fun validateSavingsGoalDraft(
    draft: SavingsGoalDraft,
    accounts: List<Account>,
    balances: Map<String, Long>,
    goals: List<SavingsGoal>,
    entries: List<SavingsEntry>,
    selfId: String? = null,
): Map<String, String> {
    // The insertion order (name, target, account) is kept, and each field holds at most one
    // message.
    val errors = LinkedHashMap<String, String>()
    val name = draft.name.trim()
    // Length is checked on the trimmed name.
    when {
        name.isEmpty() -> errors["name"] = "请输入目标名称"
        name.length > SAVINGS_GOAL_NAME_MAX -> errors["name"] = "目标名称最多 $SAVINGS_GOAL_NAME_MAX 个字符"
    }
    when {
        // Only the first failing condition is reported, so a non-positive amount is never
        // range-checked.
        draft.target_minor <= 0L -> errors["target"] = "目标金额需大于 0"
        !Money.isMinorAmount(draft.target_minor) -> errors["target"] = "目标金额超出可安全计算范围"
    }
    // A null account_id and an id matching no account both leave account as null.
    val account = draft.account_id?.let { id -> accounts.find { it.id == id } }
    when {
        // The checks run in order (missing, archived, not an asset, currency mismatch), and only
        // the first failure is kept.
        account == null -> errors["account"] = "请选择从哪个账户预留金额"
        account.archived -> errors["account"] = "该账户已归档，请换一个账户"
        account.role != AccountRole.ASSET -> errors["account"] = "只有资产账户可以作为攒钱目标的来源"
        account.currency != draft.currency -> errors["account"] = "账户币种需要与目标一致"
    }
    // 编辑自身：再校验新目标与所选账户能不能「装下已攒」。
    if (errors.isEmpty() && selfId != null) {
        val saved = savingsSavedByGoal(entries)[selfId] ?: 0L
        if (draft.target_minor < saved) {
            // For example, changing the target to 500 with 600 already saved is rejected.
            errors["target"] = "已攒金额高于新目标，请先撤回差额"
        }
        val account2 = accounts.find { it.id == draft.account_id }
        if (account2 != null) {
            // The edited goal is left out so its own saved amount is not counted against itself.
            // For example, balance 1000 with 700 held by other goals leaves 300 markable, so saved
            // 400 fails.
            val committedElse = savingsCommittedByAccount(goals.filter { it.id != selfId }, entries)[account2.id] ?: 0L
            val markable = markableBalanceMinor(balances[account2.id] ?: 0L, committedElse)
            if (saved > markable) {
                errors["account"] = "这个账户可标记的余额只有 ${Money.format(markable, account2.currency)}，不够放下已攒的金额"
            }
        }
    }
    // An empty map means the draft passed.
    return errors
}

/**
 * 分配/撤回校验器，返回错误文案；通过时为 null。
 * @param savedMinor 该目标当前已攒；account 为 null 表示 id 解析不到。
 * 撤回只校验不超过已攒，不校验可标记。
 */
fun savingsEntryError(goal: SavingsGoal, savedMinor: Long, account: Account?, amountMinor: Long, deposit: Boolean, markableMinor: Long): String? {
    // The range is checked before the sign.
    if (!Money.isMinorAmount(amountMinor)) return "金额超出可安全计算范围"
    if (amountMinor <= 0) return "金额需大于 0"
    if (deposit) {
        // Deposits are checked in order: already reached, over the remaining amount, account
        // problems, then markable balance.
        if (savedMinor >= goal.target_minor) return "这个目标已经达成了，不需要再存入"
        val remaining = goal.target_minor - savedMinor
        // For example, target 1000 with 800 saved leaves 200, so a deposit of 300 fails.
        if (amountMinor > remaining) return "存入金额不能超过还差的 ${Money.format(remaining, goal.currency)}"
        if (account == null) return "来源账户不存在，请重新选择"
        if (account.archived) return "该账户已归档，请先在目标里换一个账户"
        if (account.currency != goal.currency) return "账户币种与目标不一致，请先改回目标币种"
        if (amountMinor > markableMinor) return "这个账户可标记的余额只有 ${Money.format(markableMinor, goal.currency)}"
    } else {
        // A withdrawal never looks at the account. For example, with 200 saved, withdrawing 250
        // fails.
        if (amountMinor > savedMinor) return "撤回金额不能超过已攒的 ${Money.format(savedMinor, goal.currency)}"
    }
    return null
}

/**
 * 存储态攒钱完整性扫描：目标与分配条目的重复 ID、空名、非法金额、悬空引用，
 * 以及每个目标已攒合计（含软删条目）不得为负。
 */
fun savingsIntegrityIssues(snapshot: Snapshot): List<IntegrityIssue> {
    val accountIds = snapshot.accounts.map { it.id }.toHashSet()
    val goalIds = snapshot.savings_goals.map { it.id }.toHashSet()
    val issues = mutableListOf<IntegrityIssue>()

    val seenGoals = HashSet<String>()
    for (goal in snapshot.savings_goals) {
        // `add` returns false on a repeat, so each extra occurrence of an id adds one issue.
        if (!seenGoals.add(goal.id)) {
            issues += IntegrityIssue("duplicate_savings_goal", "攒钱目标 ID 重复：${goal.id}")
        }
        if (goal.name.isBlank()) {
            issues += IntegrityIssue("bad_savings_goal_name", "攒钱目标没有名称：${goal.id}")
        }
        if (goal.target_minor <= 0L || !Money.isMinorAmount(goal.target_minor)) {
            issues += IntegrityIssue("bad_savings_target", "攒钱目标金额非法：${goal.id}")
        }
        if (goal.account_id !in accountIds) {
            issues += IntegrityIssue("savings_goal_unknown_account", "攒钱目标引用了不存在的账户：${goal.account_id}")
        }
    }
    val seenEntries = HashSet<String>()
    for (entry in snapshot.savings_entries) {
        if (!seenEntries.add(entry.id)) {
            issues += IntegrityIssue("duplicate_savings_entry", "分配记录 ID 重复：${entry.id}")
        }
        // No live filter is applied here, so soft-deleted entries are checked too.
        if (entry.goal_id !in goalIds) {
            issues += IntegrityIssue("savings_entry_unknown_goal", "分配记录引用了不存在的目标：${entry.goal_id}")
        }
        if (!Money.isMinorAmount(entry.amount_minor)) {
            issues += IntegrityIssue("bad_savings_amount", "分配金额非法：${entry.id}")
        }
    }
    // 超出安全范围的条目已在上面逐条报出，求和时跳过，免得溢出造成假「已攒为负」。
    val boundedEntries = snapshot.savings_entries.filter { Money.isMinorAmount(it.amount_minor) }
    // The sum covers soft-deleted entries, matching the stored-state meaning of the check.
    val saved = boundedEntries.groupBy { it.goal_id }.mapValues { (_, rows) -> rows.sumOf { it.amount_minor } }
    for (goal in snapshot.savings_goals) {
        // Only goals that exist are checked, so sums for entries that point to missing goals are
        // never reported here.
        val total = saved[goal.id] ?: 0L
        if (total < 0L) {
            issues += IntegrityIssue("savings_below_zero", "攒钱目标「${goal.name}」的已攒金额为负：${Money.format(total, goal.currency)}")
        }
    }
    // An empty list means no problems were found.
    return issues
}
