/*
 * Reusable settings rows. SettingsNavRow is the base tappable row, and the tour, share, sponsor,
 * scan and update rows only supply its icon, texts and click. MetaRow is a read-only
 * label-and-value pair. The scan and update rows read shared state on each composition, so their
 * labels follow it.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.data.Scan
import plan.jiyiho.cn.tally.data.Update
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 设置里可点的一行:图标、标题、说明,右侧动作文字与箭头。 */
@Composable
internal fun SettingsNavRow(icon: String?, title: String, sub: String, action: String, onClick: () -> Unit) {
    val scheme = s
    Row(
        Modifier.fillMaxWidth().pressRow(onClick).padding(vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        if (icon != null) IconTile(icon, size = 30.dp, iconSize = 16.dp)
        // The weighted column takes all leftover width, which pushes the action text and the
        // chevron to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = scheme.ink, fontSize = Type.body)
            // An empty sub or action string hides that text entirely, but the chevron is always
            // drawn.
            if (sub.isNotEmpty()) Text(sub, color = scheme.inkTertiary, fontSize = Type.xs)
        }
        if (action.isNotEmpty()) Text(action, color = scheme.violet, fontSize = Type.sm, fontWeight = FontWeight.W500)
        TallyIcon("chevron_right", scheme.inkTertiary, size = 16.dp)
    }
}

/** 左边标签、右边取值的一行;[mono] 时取值用次要色。 */
@Composable
internal fun MetaRow(label: String, value: String, mono: Boolean = false) {
    val scheme = s
    Row(Modifier.fillMaxWidth().padding(vertical = Space.s2), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, so the value sits at the right edge at its natural
        // width.
        Text(label, Modifier.weight(1f), scheme.ink, Type.body)
        Text(value, color = if (mono) scheme.inkSecondary else scheme.ink, fontSize = Type.sm)
    }
}

@Composable
internal fun TourRow(onShowTour: () -> Unit) = SettingsNavRow("star", "重看新手引导", "", "开始", onShowTour)

@Composable
internal fun ShareRow(onClick: () -> Unit) = SettingsNavRow("gift", "分享给好友", "生成带下载码的海报", "", onClick)

@Composable
internal fun SponsorRow(onClick: () -> Unit) = SettingsNavRow("heart", "赞助作者", "", "", onClick)

/** 安全检测一行:检测结论,点开看详情。 */
@Composable
internal fun ScanRow(onClick: () -> Unit) {
    val state = Scan.state
    // The when has a case for every Scan.Status, so a new status will not compile until it is
    // given a label here.
    val label = when (state.status) {
        Scan.Status.CLEAN -> "未发现风险"
        Scan.Status.ISSUES -> "有检出项"
        Scan.Status.PENDING -> "检测中"
        Scan.Status.UNKNOWN -> "未知"
    }
    SettingsNavRow("shield", "安全检测", Scan.enginesLabel(state.engines), label, onClick)
}

/** 手动检查更新。 */
@Composable
internal fun UpdateRow(scope: CoroutineScope) {
    val context = LocalContext.current
    val state = Update.state
    val label = when (state.phase) {
        Update.Phase.CHECKING -> "检查中…"
        Update.Phase.LATEST -> "已是最新"
        // Any phase not listed falls through to the plain "检查" label. A failure shows its error
        // text inline, next to the row title.
        Update.Phase.FAILED -> "检查失败：${state.error}"
        else -> "检查"
    }
    // The check is launched in the caller's scope and ends if that scope is cancelled. Each tap
    // launches another check.
    SettingsNavRow("download", "检查更新", "", label, { scope.launch { Update.checkNow(context) } })
}
