/*
 * Saves app settings with a single-flight guard. settingsBusy holds the key of the field being
 * saved, and any call made while it is non-null returns without saving. A failed save shows a
 * danger toast. patchMonthStartDay copies the current settings with only month_start_day changed.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.AppSettings
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

/** 写入一份新的设置;[busyKey] 标出正在保存的那一项,保存期间不再接受第二次修改。 */
internal fun patchSettings(
    scope: CoroutineScope,
    settingsBusy: MutableState<String?>,
    nav: Nav,
    next: AppSettings,
    busyKey: String,
) {
    if (settingsBusy.value != null) return
    settingsBusy.value = busyKey
    scope.launch {
        val result = Store.patchSettings(next)
        // The busy key is cleared before the result is checked, so later edits are accepted again
        // after both success and failure.
        settingsBusy.value = null
        if (result is Mutation.Failed) nav.say(result.message, ToastTone.DANGER)
    }
}

/** 写入账期起始日。 */
internal fun patchMonthStartDay(scope: CoroutineScope, settingsBusy: MutableState<String?>, nav: Nav, day: Int) =
    patchSettings(
        scope, settingsBusy, nav,
        Store.settings.copy(financial_period_settings = Store.settings.financial_period_settings.copy(month_start_day = day)),
        "month_start_day",
    )
