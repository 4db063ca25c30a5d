package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Transaction

/** 列表里的一行:一笔流水及其在本行显示的金额(分期行为某一期)。 */
internal class BillRow(
    val key: String,
    val txn: Transaction,
    val amountMinor: Long,
    val installmentIndex: Int? = null,
)
