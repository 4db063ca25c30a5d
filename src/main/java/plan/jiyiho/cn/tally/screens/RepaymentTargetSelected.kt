package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.repaymentSourceAccounts
import plan.jiyiho.cn.tally.data.Store

/** Changing the repayment target reselects a source account when the current one is not offered for it. */
internal class RepaymentTargetSelected(
    private val repaymentTargets: List<Account>,
    private val toId: MutableState<String?>,
    private val fromId: MutableState<String?>,
) : (Int) -> Unit {
  override operator fun invoke(i: Int) {
    val targetAccount = repaymentTargets.getOrNull(i)
    toId.value = targetAccount?.id
    // No target means an empty source list, so the source is cleared too.
    val sources = targetAccount?.let { repaymentSourceAccounts(Store.accounts, it.currency) }
        ?: emptyList()
    // A source still offered for the new currency is kept. Otherwise the first offered one is
    // chosen, or null if none.
    if (sources.none { it.id == fromId.value }) fromId.value = sources.firstOrNull()?.id
  }
}
