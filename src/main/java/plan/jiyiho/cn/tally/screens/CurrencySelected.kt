/*
 * Maps a picked index to its currency code in currencyChoices. Picks are ignored while lockedType
 * is non-null.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.AccountType

// 币种（创建固定）
class CurrencySelected(private val lockedType: AccountType?, private val currency: MutableState<String>) : (Int) -> Unit {
	override operator fun invoke(it: Int) { if (lockedType == null) currency.value = currencyChoices[it].first }
}
