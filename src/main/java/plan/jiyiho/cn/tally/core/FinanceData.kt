/*
 * Read-only contract exposing the account, category and transaction lists.
 */
package plan.jiyiho.cn.tally.core

interface FinanceData {
    val accounts: List<Account>
    val categories: List<Category>
    val transactions: List<Transaction>
}
