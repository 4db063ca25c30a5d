/*
 * Maps a picked index back to that account's id and stores it in accountId.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.core.Account

/** 账户选择：把下标映射回 accounts[i].id 写入 accountId。私有捕获字段的 (Int) lambda。 */
internal class GoalAccountSelect(
    private val accounts: List<Account>,
    private val accountId: MutableState<String>,
) : (Int) -> Unit {
    /**
     * i must be a valid index into accounts.
     */
    override fun invoke(i: Int) { accountId.value = accounts[i].id }
}
