/*
 * Maps a picked index to the key of that AccountType entry. Picks are ignored while lockedType is
 * non-null.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.AccountType

// 类型（创建固定）
class TypeSelected(private val lockedType: AccountType?, private val typeKey: MutableState<String>) : (Int) -> Unit {
	override operator fun invoke(it: Int) { if (lockedType == null) typeKey.value = AccountType.entries[it].key }
}
