/*
 * Shows the security-scan detail sheet and copies single report fields to the clipboard. ScanSheet
 * reads the shared Scan.state and lists its fields as rows separated by rules. The copy rows and
 * the store button get click handlers that are built once and remembered. Whether the sheet shows
 * is held in nav.scanSheet, and dismissing the sheet sets it back to false.
 */
package plan.jiyiho.cn.tally.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.formatDateFull
import plan.jiyiho.cn.tally.data.Scan
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.theme.Space

/** 把检测报告里的一项复制到剪贴板。 */
internal fun copyScanValue(context: Context, nav: Nav, label: String, value: String) {
    // The clip is plain text labelled with the field name. The toast repeats that same label, so
    // the caller's label has to read well in both places.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
    nav.say("已复制$label", ToastTone.SUCCESS)
}

/** 安全检测详情:引擎、报告编号、检测时间、官方与本机包指纹;可复制,可去商店看最新版。 */
@Composable
fun ScanSheet(nav: Nav) {
    val context = LocalContext.current
    val state = Scan.state
    Sheet(visible = nav.scanSheet, title = "安全检测", onDismiss = { nav.scanSheet = false }) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            MetaRow("检测引擎", Scan.enginesLabel(state.engines))
            Rule()
            // The handler is remembered with state as its key, so it is rebuilt only when a
            // different scan state object arrives.
            SettingsNavRow(null, "报告编号", state.reportNo, "复制", remember(state) { ScanSheetCopyReportNo(context, nav, state) })
            Rule()
            // A checkedAt of zero or less shows a dash instead of a formatted date.
            MetaRow("检测时间", if (state.checkedAt > 0) formatDateFull(state.checkedAt) else "—")
            Rule()
            MetaRow("商店版本", state.platformVersion)
            Rule()
            SettingsNavRow(null, "包指纹", state.ownSha256, "复制", remember(state) { ScanSheetCopyOwnSha256(context, nav, state) })
            Button("去商店看最新版", remember(context) { ScanSheetOpenLatest(this, context) }, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
        }
    }
}
