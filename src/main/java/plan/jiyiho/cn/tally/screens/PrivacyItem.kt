/*
 * Builds the settings section of document links, with a rule between each pair of rows; the
 * auto-entry service agreement row is shown only when AutoEntry.languageSupported is true.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.ui.Rule

@Composable
internal fun PrivacyItem(nav: Nav) {
    SettingsSection("条款与许可") {
        LinkRow(
            "隐私政策", "",
            "https://legal.example/Tally/privacy.html",
            nav
        )
        Rule()
        LinkRow(
            "用户协议", "",
            "https://legal.example/Tally/terms.html",
            nav
        )
        // The Rule sits inside the condition with its row, so skipping the row leaves no doubled
        // divider.
        if (AutoEntry.languageSupported) {
            Rule()
            LinkRow(
                "自动记账服务协议", "",
                "https://legal.example/Tally/auto-entry.html",
                nav
            )
        }
        Rule()
        LinkRow(
            "开源许可", "",
            "https://legal.example/Tally/notices.html",
            nav
        )
    }
}
