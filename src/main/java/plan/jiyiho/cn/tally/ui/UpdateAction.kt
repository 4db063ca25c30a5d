/*
 * Renders the update controls by matching the announced update (Update.State) against the in-app
 * download state (ApkUpdate.state). A download state counts only when its version equals the
 * announced one; a download of another version is treated as IDLE. The exception is a blank
 * announced version: the action button and the pill then accept any download, while the other
 * composables keep the download phase whatever its version. The action button turns the reconciled
 * phase into a label and into the ApkUpdate call that advances the flow. The browser link, pill,
 * progress bar and status text show that same phase in other forms.
 */
package plan.jiyiho.cn.tally.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import plan.jiyiho.cn.tally.data.ApkUpdate
import plan.jiyiho.cn.tally.data.Update
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Update button that drives the in-app [ApkUpdate] download and install flow.
 */
@Composable
fun UpdateActionButton(
    update: Update.State,
    modifier: Modifier = Modifier,
    height: Dp = 36.dp,
    tone: BtnTone = BtnTone.PRIMARY,
    onAction: () -> Unit = {},
) {
    // Read once during composition, because the click lambdas run outside composition where
    // LocalContext cannot be read.
    val ctx = LocalContext.current
    val pState = ApkUpdate.state
    // A blank announced version matches any download, e.g. announced "1.2" with a download of
    // "1.1" gives false, but announced "" gives true.
    val sameVersion = update.version.isBlank() || pState.version == update.version
    // A download of a different version is shown as IDLE, so the button offers a fresh start
    // rather than installing or waiting on the other package.
    val phase = if (pState.phase == ApkUpdate.Phase.IDLE || !sameVersion) ApkUpdate.Phase.IDLE else pState.phase

    val label = when (phase) {
        ApkUpdate.Phase.IDLE -> "立即更新"
        // A negative progress means the percentage is unknown, so generic text replaces the
        // number; progress 42 shows 42%.
        ApkUpdate.Phase.DOWNLOADING -> if (pState.progress >= 0) "下载中 ${pState.progress}%" else "正在下载…"
        ApkUpdate.Phase.READY -> "立即安装"
        ApkUpdate.Phase.NEED_PERMISSION -> "去允许"
        ApkUpdate.Phase.INSTALLING -> "等待安装"
        ApkUpdate.Phase.FAILED -> "重试"
    }

    // Enabled only when a version is announced and nothing is downloading or installing; every
    // actionable branch calls onAction before the ApkUpdate call.
    Button(
        label = label,
        onClick = {
            when (phase) {
                ApkUpdate.Phase.READY -> {
                    onAction()
                    ApkUpdate.installNow(ctx)
                }
                ApkUpdate.Phase.NEED_PERMISSION -> {
                    onAction()
                    ApkUpdate.openInstallPermission(ctx)
                }
                // FAILED takes the same path as IDLE, so retrying restarts the download from the
                // announced url, version and code.
                ApkUpdate.Phase.IDLE,
                ApkUpdate.Phase.FAILED -> {
                    onAction()
                    ApkUpdate.start(
                        ctx,
                        update.url,
                        update.version,
                        update.code,
                    )
                }
                // No-op; the button is already disabled in these phases.
                ApkUpdate.Phase.DOWNLOADING,
                ApkUpdate.Phase.INSTALLING -> Unit
            }
        },
        modifier = modifier,
        tone = tone,
        height = height,
        enabled = update.version.isNotBlank() &&
            phase != ApkUpdate.Phase.DOWNLOADING &&
            phase != ApkUpdate.Phase.INSTALLING,
        busy = phase == ApkUpdate.Phase.DOWNLOADING,
    )
}

@Composable
fun BrowserDownloadLink(
    update: Update.State,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
) {
    // Nothing is shown unless an update is available and it has a url to open.
    if (update.phase != Update.Phase.AVAILABLE || update.url.isBlank()) return
    val pState = ApkUpdate.state
    // Unlike the action button, a blank announced version keeps the download phase whatever
    // version it belongs to.
    val phase = if (
        pState.phase == ApkUpdate.Phase.IDLE ||
        (update.version.isNotBlank() && pState.version != update.version)
    ) ApkUpdate.Phase.IDLE else pState.phase
    // The browser fallback appears only while the in-app path is idle or has failed, not during or
    // after a download.
    if (phase != ApkUpdate.Phase.IDLE && phase != ApkUpdate.Phase.FAILED) return
    val ctx = LocalContext.current
    Row(
        modifier = modifier
            .pressable(
                onClick = {
                    onOpen()
                    runCatching {
                        // NEW_TASK allows starting from a non-activity context, and BROWSABLE
                        // limits handlers to apps that accept browsable links; runCatching drops
                        // any launch error, such as no handler being found, after onOpen has
                        // already run.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(update.url))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
            )
            .clip(RoundedCornerShape(Radius.tab))
            .padding(horizontal = Space.s1, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TallyIcon("download", S.violetDeep, size = 13.dp)
        Text(
            "用浏览器下载",
            color = S.violetDeep,
            fontSize = Type.sm,
            fontWeight = FontWeight.W600,
        )
    }
}

@Composable
fun WideUpdatePill(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reads the global Update.state instead of taking the update as a parameter, unlike the other
    // composables here.
    val state = Update.state
    if (state.phase != Update.Phase.AVAILABLE) return
    val pState = ApkUpdate.state
    // Counts as downloading only for the announced version, or for any version when none is
    // announced.
    val downloading = pState.phase == ApkUpdate.Phase.DOWNLOADING &&
        (state.version.isBlank() || pState.version == state.version)
    // Forced updates, or a nagCount of 4 or more, switch to the expense colours and the alert
    // icon; nagCount 3 stays violet.
    val urgent = state.forced || state.nagCount >= 4
    val bg = if (urgent) S.expenseBg else S.violetBg
    val fg = if (urgent) S.expense else S.violetDeep
    // Download progress takes precedence over the version label; a negative progress gives text
    // without a percentage.
    val label = when {
        downloading && pState.progress >= 0 -> "下载中 ${pState.progress}%"
        downloading -> "正在下载…"
        else -> "新版本 ${state.version}"
    }
    Row(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = CircleShape,
                ambientColor = S.tabShadow,
                spotColor = S.tabShadow,
            )
            .clip(CircleShape)
            .background(bg)
            .pressable(onClick = onClick)
            .padding(horizontal = Space.s3, vertical = Space.s2 + 1.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TallyIcon(if (urgent) "alert" else "download", fg, size = 16.dp)
        Text(
            label,
            color = fg,
            fontSize = Type.sm,
            fontWeight = FontWeight.W600,
        )
    }
}

@Composable
fun UpdateProgress(
    update: Update.State,
    modifier: Modifier = Modifier,
) {
    val pState = ApkUpdate.state
    if (pState.phase != ApkUpdate.Phase.DOWNLOADING) return
    // Hidden when the download belongs to a different announced version.
    if (update.version.isNotBlank() && pState.version != update.version) return
    // Progress 42 gives 0.42; an unknown progress fills a fixed 0.18 of the track.
    val fraction = if (pState.progress >= 0) pState.progress / 100f else 0.18f
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(CircleShape)
            .background(S.border.copy(alpha = 0.7f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The clamp keeps a visible sliver at 0% and caps the bar at full width.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0.02f, 1f))
                .fillMaxHeight()
                .clip(CircleShape)
                .background(S.violet),
        )
    }
}

@Composable
fun UpdateStatusText(
    update: Update.State,
    modifier: Modifier = Modifier,
) {
    val pState = ApkUpdate.state
    if (pState.phase == ApkUpdate.Phase.IDLE) return
    // Same version rule as the progress bar, so both hide together for a mismatched download.
    if (update.version.isNotBlank() && pState.version != update.version) return
    val text = when (pState.phase) {
        ApkUpdate.Phase.IDLE -> return
        ApkUpdate.Phase.DOWNLOADING -> {
            if (pState.progress >= 0) "下载中 ${pState.progress}%，完成后会自动打开系统安装器" else "正在下载，完成后会自动打开系统安装器"
        }
        ApkUpdate.Phase.READY -> "安装包已就绪，点「立即安装」继续"
        ApkUpdate.Phase.NEED_PERMISSION -> "需要先允许 Tally 安装应用，允许后会自动继续"
        ApkUpdate.Phase.INSTALLING -> "已打开系统安装器，按提示完成安装"
        // The failure message shows pState.error as it stands.
        ApkUpdate.Phase.FAILED -> "下载失败：${pState.error}"
    }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(Space.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        // Draws only while downloading, so other phases show the text alone.
        UpdateProgress(update)
        Text(text, color = S.inkSecondary, fontSize = Type.sm)
    }
}
