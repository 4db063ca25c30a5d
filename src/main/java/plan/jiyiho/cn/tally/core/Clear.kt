/*
 * Resets parts of a local Snapshot according to a ClearSelection and returns the new snapshot with
 * removal counts. The selection is first widened through effective. Demo items go first, then
 * accounts or transactions, then categories and tags, and each step works on the lists the step
 * before it left. Settings are rebuilt last.
 */
package plan.jiyiho.cn.tally.core

/** “重置记账”逻辑：只改本地 Snapshot，不做云端操作。 */
object Clear {

    /**
     * For example, choosing only accounts on a snapshot with 3 accounts, 10 transactions and 2
     * goals gives removed counts of 3, 10 and 2, with emptiedLedger true.
     */
    fun apply(snapshot: Snapshot, selection: ClearSelection, now: Long): ClearOutcome {
        val clear = selection.effective
        if (!clear.any) {
            // With nothing selected, the input snapshot comes back unchanged with zero counts.
            return ClearOutcome(snapshot, 0, 0, 0, 0, 0, isEmpty(snapshot))
        }

        var accounts = snapshot.accounts
        var transactions = snapshot.transactions
        var tags = snapshot.tags
        var categories = snapshot.categories
        var goals = snapshot.savings_goals
        var entries = snapshot.savings_entries
        var uncategorized = 0

        if (clear.demo) {
            // 只删种子样例（Demo.isDemoId）；用户自建的同名条目会因无样例 id 而保留。
            val demoAccountIds = accounts.filter { Demo.isDemoId(it.id) }.map { it.id }.toSet()
            val demoTagIds = tags.filter { Demo.isDemoId(it.id) }.map { it.id }.toSet()
            transactions = transactions
                .filter {
                    // A user's own transaction is also dropped when any of its three account
                    // references points to a removed demo account.
                    !Demo.isDemoId(it.id) &&
                        it.account_id !in demoAccountIds &&
                        it.from_account_id !in demoAccountIds &&
                        it.to_account_id !in demoAccountIds
                }
                .map { tx ->
                    if (demoTagIds.isNotEmpty()) {
                        val newTags = tx.tag_ids.filter { it !in demoTagIds }
                        if (newTags.size != tx.tag_ids.size) {
                            // Only transactions that actually lose a tag get a new updated_at; the
                            // rest stay as the same objects.
                            tx.copy(tag_ids = newTags, updated_at = now)
                        } else tx
                    } else tx
                }
            accounts = accounts.filter { it.id !in demoAccountIds }
            tags = tags.filter { it.id !in demoTagIds }
            // 目标标着 demo，或挂在被删的样例账户上的一并清掉
            val demoGoalIds = goals
                .filter { Demo.isDemoId(it.id) || it.account_id in demoAccountIds }
                .map { it.id }
                .toSet()
            goals = goals.filter { it.id !in demoGoalIds }
            // Entries of removed goals go too; no count in ClearOutcome covers entries.
            entries = entries.filter { it.goal_id !in demoGoalIds }
        }

        if (clear.accounts) {
            accounts = emptyList()
            // 账户一删，流水必须一并删——留着只会变成无账户、永远算不清的孤儿。
            transactions = emptyList()
            // 储蓄目标挂在账户上：账户被删，目标必须跟着走，孤儿才没有地方安身
            goals = emptyList()
            entries = emptyList()
        } else if (clear.transactions) {
            transactions = emptyList()
        }

        if (clear.categoriesAndTags) {
            // 收敛为默认分类：不在默认分类里的流水分类置空，并删掉全部标签及其绑定。
            val defaults = defaultCategories()
            val defaultIds = defaults.map { it.id }.toSet()
            categories = defaults
            // Example: a surviving transaction with a non-default category and two tags ends with
            // no category and no tags, and uncategorized rises by one.
            transactions = transactions.map { tx ->
                val mapped = tx.category_id?.takeIf { it in defaultIds }
                // A transaction that had no category is not counted as orphaned.
                val orphaned = tx.category_id != null && mapped == null
                val hadTags = tx.tag_ids.isNotEmpty()
                if (orphaned) uncategorized++
                if (orphaned || hadTags) {
                    tx.copy(
                        category_id = mapped,
                        tag_ids = if (hadTags) emptyList() else tx.tag_ids,
                        updated_at = now,
                    )
                } else tx
            }
            tags = emptyList()
        }

        // The seed marker is cleared whenever no demo ids remain in accounts, transactions or
        // tags, even if demo was not selected.
        val result = Snapshot(
            accounts = accounts,
            transactions = transactions,
            tags = tags,
            categories = categories,
            settings = if (!accounts.any { Demo.isDemoId(it.id) } &&
                transactions.none { Demo.isDemoId(it.id) } &&
                tags.none { Demo.isDemoId(it.id) } &&
                snapshot.settings.demo_seeded_at != null
            ) {
                // 样例全清光时，种子标记一并清掉
                snapshot.settings.copy(demo_seeded_at = null)
            } else {
                snapshot.settings
            },
            savings_goals = goals,
            savings_entries = entries,
        )
        // Counts are sizes before minus sizes after, so removedTransactions includes transactions
        // removed by the demo step.
        return ClearOutcome(
            snapshot = result,
            removedAccounts = snapshot.accounts.size - accounts.size,
            removedTransactions = snapshot.transactions.size - transactions.size,
            removedTags = snapshot.tags.size - tags.size,
            removedSavingsGoals = snapshot.savings_goals.size - goals.size,
            uncategorizedTransactions = uncategorized,
            emptiedLedger = isEmpty(result),
        )
    }

    /** 记账是否已清空（账户 + 流水 + 储蓄目标都空）。 */
    fun isEmpty(snapshot: Snapshot): Boolean =
        snapshot.accounts.isEmpty() && snapshot.transactions.isEmpty() &&
            snapshot.savings_goals.isEmpty()
}
