/*
 * Wraps the appearance settings in a titled settings section for a lazy list item. It passes the
 * theme scheme, coroutine scope, shared busy state and navigator straight through to
 * AppearanceDetail.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.theme.Scheme

internal class AppearanceItem(
    private val scheme: Scheme,
    private val scope: CoroutineScope,
    private val settingsBusy: MutableState<String?>,
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSection(title = "外观") { AppearanceDetail(scheme, scope, settingsBusy, nav) }
    }
}
