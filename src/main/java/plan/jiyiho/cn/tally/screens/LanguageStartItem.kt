/*
 * Places the language and start-page controls in a titled settings section used as a lazy list
 * item. A new detail object is built on each composition.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.theme.Scheme

internal class LanguageStartItem(
    private val context: Context,
    private val scheme: Scheme,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSection(title = "语言与启动") {
            LanguageStartDetail(context, scheme).Content()
        }
    }
}
