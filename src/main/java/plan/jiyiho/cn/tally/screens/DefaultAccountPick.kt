/*
 * Callback for an index-based picker that stores the chosen account's id as AutoEntry's default
 * account.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.notify.AutoEntry

internal class DefaultAccountPick(
    private val context: Context,
    private val activeAccounts: List<Account>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // The index is shifted by one: i = 0 gives getOrNull(-1), so null is stored; i = 1 picks
        // activeAccounts[0]; any index past the end also stores null.
        AutoEntry.setDefaultAccount(context, activeAccounts.getOrNull(i - 1)?.id)
    }
}
