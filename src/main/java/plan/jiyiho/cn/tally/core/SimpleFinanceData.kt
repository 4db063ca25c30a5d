/*
 * Plain holder that fills the FinanceData interface with fixed lists of accounts, transactions and
 * categories.
 */
package plan.jiyiho.cn.tally.core

data class SimpleFinanceData(
    override val accounts: List<Account>,
    override val transactions: List<Transaction>,
    override val categories: List<Category>,
) : FinanceData
