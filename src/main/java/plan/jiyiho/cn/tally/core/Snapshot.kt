/*
 * Bundles all app data with settings in one value. Savings goals and entries default to empty
 * lists when not given.
 */
package plan.jiyiho.cn.tally.core

data class Snapshot(
    val accounts: List<Account>,
    val transactions: List<Transaction>,
    val categories: List<Category>,
    val tags: List<Tag>,
    val settings: AppSettings,
    val savings_goals: List<SavingsGoal> = emptyList(),
    val savings_entries: List<SavingsEntry> = emptyList(),
)
