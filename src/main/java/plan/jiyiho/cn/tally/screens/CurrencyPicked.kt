/*
 * Handles a pick in the default-currency selector by passing patchSettings a copy of
 * Store.settings that carries the chosen currency code.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Store

// 写 Store.settings.default_currency。
internal class CurrencyPicked(
    private val scope: CoroutineScope,
    private val settingsBusy: MutableState<String?>,
    private val nav: Nav,
) : (Int) -> Unit {
    /**
     * i is a position in currencyChoices, and the first element of each pair is the stored code;
     * the selector's options are built from the same list in the same order.
     */
    override fun invoke(i: Int) {
        patchSettings(
            scope,
            settingsBusy,
            nav,
            Store.settings.copy(default_currency = currencyChoices[i].first),
            "currency",
        )
    }
}
