package plan.jiyiho.cn.tally.core

/** FinanceData 加上标签。 */
data class TaggedFinanceData(
    override val accounts: List<Account>,
    override val transactions: List<Transaction>,
    override val categories: List<Category>,
    val tags: List<Tag>,
) : FinanceData

/** 某一天的收支汇总，epoch_day 为当天零点。 */
data class DayTotal(
    val epoch_day: Long,
    val income_minor: Long,
    val expense_minor: Long,
    val net_minor: Long,
    val count: Int,
)

/** 某标签在区间内的收支与分类构成。 */
data class TagTotal(
    val tag_id: String,
    val name: String,
    val color: String,
    val expense_minor: Long,
    val income_minor: Long,
    val net_minor: Long,
    val expense_count: Int,
    val income_count: Int,
    val transfer_count: Int,
    val repayment_count: Int,
    val share: Double,
    val by_category: List<TagCategorySlice>,
)

/** 某币种的资产、负债与净资产。 */
data class CurrencyWorth(
    val currency: String,
    val total_assets_minor: Long,
    val total_liabilities_minor: Long,
    val net_worth_minor: Long,
)

/** 按天分组的流水。 */
data class DayGroup(
    val key: String,
    val occurredAt: Long,
    val transactions: List<Transaction>,
    val income_minor: Long,
    val expense_minor: Long,
    val net_minor: Long,
)

/** 删除账户的影响：名下流水、余额会变的其他账户、一起删除的目标与存入记录。 */
data class DeletionImpact(
    val attached: List<Transaction>,
    val transfers: Int,
    val shifts: List<BalanceShift>,
    val savingsGoals: List<SavingsGoal>,
    val savingsEntries: List<SavingsEntry>,
) {
    val attachedCount: Int get() = attached.size
    val liveAttached: Int get() = attached.count { it.deleted_at == null }
    val trashedAttached: Int get() = attachedCount - liveAttached
    val savingsGoalCount: Int get() = savingsGoals.size
}

/** 聚合时的金额与笔数累加器。 */
internal class AmountCountBucket { var amount = 0L; var count = 0 }

/** 按币种累加资产负债。 */
internal class CurrencyBucket { var totalAssets = 0L; var totalLiabilities = 0L; var netWorth = 0L }
