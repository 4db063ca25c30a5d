/*
 * Renders the auto-entry settings from AutoEntry's state. When the language is unsupported, it
 * shows only a notice. Otherwise it shows the master toggle. While auto entry is enabled, it adds
 * buttons for notification access and notification permission, a screen-reading toggle, a
 * default-account picker and a rules-update row. full adds the log and disclosure buttons. The
 * toggle handlers are remembered per nav, so they are not rebuilt on every recomposition.
 */
package plan.jiyiho.cn.tally.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.notify.RemoteRules
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.ToggleRow

/**
 * 自动记账设置：总开关、读屏增强、默认入账账户；[full] 时再给出识别记录与重新确认说明。
 */
@Composable
internal fun AutoEntrySettings(nav: Nav, full: Boolean) {
    val context = LocalContext.current
    // This is null when the context is not an Activity, and is passed on as is to the toggle and
    // permission handlers.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // The early return skips the whole Column, so none of the toggles or buttons appear.
    if (!AutoEntry.languageSupported) {
        Muted("自动记账只识别中文通知，切换到中文界面后可用。")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // When auto entry is on but not listening, the subtitle switches to a warning that
        // notification access is still missing.
        ToggleRow(
            "自动记账", AutoEntry.enabled, remember(nav) { ToggleAutoEntry(context, nav, activity) },
            if (AutoEntry.enabled && !AutoEntry.listening) "还没有拿到通知读取权限" else "识别支付通知，生成待确认的记录",
        )
        if (AutoEntry.enabled) {
            if (!AutoEntry.listening) Button("去开启通知读取", OpenAccessSettings(context), tone = BtnTone.GHOST, height = 34.dp)
            if (AutoEntry.needsRuntimeNotificationPermission(context)) Button("允许发送通知", RequestNotifications(context, activity), tone = BtnTone.GHOST, height = 34.dp)
            ToggleRow("读屏增强", AutoEntry.screenEnabled, remember(nav) { ToggleScreenReading(context, nav) }, "通知不全时从屏幕读取金额")
            val accounts = Store.accounts.filterNot { it.archived }
            // "自动选择" sits at index 0, so account positions shift by one. With no default set, or a
            // default that is archived, indexOfFirst gives -1, which becomes 0, shown as
            // automatic.
            SelfSelect(
                listOf("自动选择") + accounts.map { it.name },
                accounts.indexOfFirst { it.id == AutoEntry.defaultAccountId } + 1,
                DefaultAccountPick(context, accounts),
                label = "默认入账账户",
            )
            val rules = RemoteRules.state
            // Failure shows the stored error text. Otherwise, version 0 is labeled as the built-in
            // rules, and any other number is shown as the rules version.
            val rulesText = when (rules.phase) {
                RemoteRules.Phase.CHECKING -> "正在检查…"
                RemoteRules.Phase.FAILED -> rules.error
                else -> if (rules.version == 0) "内置默认规则" else "规则版本 ${rules.version}"
            }
            SettingsNavRow(null, "更新识别规则", rulesText, "", RefreshRulesLauncher(scope, context))
        }
        if (full) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button("识别记录", EnableAutoLog(nav), tone = BtnTone.GHOST, height = 34.dp)
                if (AutoEntry.enabled) Button("重新阅读说明", AskDisclosureThenReconfirm(nav, context), tone = BtnTone.GHOST, height = 34.dp)
            }
        }
    }
}
