/*
 * Lists the three kinds of record: income, expense and transfer.
 */
package plan.jiyiho.cn.tally.core

enum class TransactionType { INCOME, EXPENSE, TRANSFER }
