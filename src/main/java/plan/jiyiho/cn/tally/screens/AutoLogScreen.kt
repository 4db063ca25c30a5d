/*
 * Shows the auto-bookkeeping recognition log as one scrollable page. It reads traces from AutoLog,
 * lets the user filter them by status, and draws each trace as a card whose actions depend on that
 * status. A second card runs anonymous sample upload: AutoLogScreenUpload uploads in a coroutine
 * and writes progress and outcome into two MutableState holders, which the screen reads back for
 * the button label, busy flag and result text. Upload candidates, the pending count and the
 * preview sample are remembered against the traces list, so they are recomputed only when that
 * list changes. Small helpers turn status, confidence and reason codes and timestamps into display
 * text and colors.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.notify.AutoLog
import plan.jiyiho.cn.tally.notify.AutoSampleClient
import plan.jiyiho.cn.tally.notify.AutoTrace
import plan.jiyiho.cn.tally.notify.RemoteRules
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.EmptyState
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.ToggleRow
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Reads traces, toggles and rule flags directly from AutoLog and RemoteRules on each composition.
 * Only the filter choice and the upload progress and result are kept in remembered state, so they
 * survive recomposition. Leaving the screen always goes through setting nav.autoLog to false.
 */
@Composable
fun AutoLogScreen(nav: Nav) {
  val x = s
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // The remember blocks below are keyed on this reference, so derived upload data refreshes only
  // when AutoLog hands out a different list object.
  var traces = AutoLog.traces
  // Holds "all", "draft", "done" or "skipped", set by the chips below; any other value falls
  // through to showing every trace.
  val filterState = remember { mutableStateOf("all") }
  var filter by filterState
  // These are kept as MutableState objects, not only as delegated vars, so they can be passed to
  // the upload routine, which changes them from its coroutine.
  val uploadingState = remember { mutableStateOf(false) }
  var uploading by uploadingState
  val resultState = remember { mutableStateOf<String?>(null) }
  var uploadResult by resultState
  // getPackageInfo can throw and versionName can be null; both cases end up as an empty version
  // string instead of a crash.
  val appVersion = remember(context) {
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
  }
  val uploadCandidates = remember(traces) { AutoLog.uploadCandidates() }
  val autoUploadCandidates = remember(traces) { AutoLog.autoUploadCandidates() }
  val pendingUploads = remember(traces) { AutoLog.pendingUploadCount() }
  val autoOn = AutoLog.autoUpload
  val uploadEnabled = RemoteRules.uploadEnabled
  // 预览取下一批候选里的第一条：开了自动上传看自动候选，否则看手动候选。
  val pickedSample = remember(autoUploadCandidates, uploadCandidates) {
    val one = (if (autoOn) autoUploadCandidates else uploadCandidates).firstOrNull()
    // samplesOf is given a one-item list; with no candidate the result is null and the preview box
    // below is not drawn.
    one?.let { AutoSampleClient.samplesOf(listOf(it)).firstOrNull() }
  }

  // System back does the same as the chevron button: clearing nav.autoLog closes this screen.
  BackHandler { nav.autoLog = false }

  // "done" groups confirmed and ignored traces; the counts below use the same predicates, so each
  // chip number matches the list that chip selects.
  val shown = when (filter) {
    "draft" -> traces.filter { it.status == "draft" }
    "done" -> traces.filter { it.status == "confirmed" || it.status == "ignored" }
    "skipped" -> traces.filter { it.status == "skipped" }
    else -> traces
  }
  val skippedN = traces.count { it.status == "skipped" }
  val draftN = traces.count { it.status == "draft" }
  val doneN = traces.count { it.status == "confirmed" || it.status == "ignored" }

  Column(
    Modifier.fillMaxSize().background(x.paper).navigationBarsPadding(),
  ) {
    Row(
      Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = Space.s3, vertical = Space.s2),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
      Box(
        Modifier.clip(RoundedCornerShape(Radius.tab)).pressable({ nav.autoLog = false }),
        contentAlignment = Alignment.Center,
      ) {
        TallyIcon("chevron_left", x.ink, size = 22.dp)
      }
      Text("识别记录", modifier = Modifier.weight(1f), color = x.ink, fontSize = Type.h2, fontWeight = FontWeight.W600, maxLines = 1)
    }
    Column(
      Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Space.s4).padding(bottom = Space.s6),
      verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
      ExperimentalNotice(
        "这里展示最近 24 小时自动记账读到的疑似账单，最多 50 条。来源包括支付/银行类应用的通知、正文同时含金额与收支词的通知，以及你单独开启读屏增强后的支付结果页；聊天类应用只保留带转账、收款等支付字样的通知，普通聊天不落盘。记录只在本机，不进账本、不进备份、不参与云同步。",
      )
      Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
          ToggleRow(
            "保存识别记录",
            AutoLog.enabled,
            SetAutoLogEnabled(context),
            "关闭后不再新增记录；已有记录保留到 24 小时过期，或由你手动清空。",
          )
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
              "当前 ${traces.size} 条",
              modifier = Modifier.weight(1f),
              color = x.inkSecondary,
              fontSize = Type.sm,
            )
            // The clear button is disabled when there are no traces to clear.
            Button("清空记录", ClearAutoLogRequest(nav, context), enabled = traces.isNotEmpty(), tone = BtnTone.GHOST, height = 32.dp)
          }
        }
      }
      Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
            IconTile("upload")
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
              Text("帮助改进自动记账", color = x.ink, fontSize = Type.body, fontWeight = FontWeight.W600)
              // Paused collection is checked before the auto-upload switch, so the pending count
              // appears only when both collection and auto upload are on.
              val status = when {
                !uploadEnabled -> "开发者已暂停样本收集"
                !autoOn -> "匿名样本贡献 · 自动上传已关闭"
                else -> "匿名样本贡献 · 已确认待发 $pendingUploads 条"
              }
              Muted(status, size = Type.xs)
            }
          }
          ToggleRow(
            "确认过的样本攒够 3 条自动匿名上传",
            autoOn,
            SetAutoUploadEnabled(context, nav),
          )
          Muted("自动那一路只发你确认过的条目：发出去的是来源应用、脱敏后的通知标题与正文、时间与识别结果；手机号、卡号、订单号与邮箱在本机去除，样本可能仍含商户名或称呼。不含账户、设备标识、账本与云同步码。")
          // The preview box appears only when a candidate exists and samplesOf produced a sample
          // for it.
          pickedSample?.let { sample ->
            Column(
              Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.tab))
                .background(x.paper)
                .border(1.dp, x.border, RoundedCornerShape(Radius.tab))
                .padding(Space.s3),
              verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              Muted("上传前预览（已脱敏）", size = Type.xs)
              Text(
                sample.title.ifBlank { "（无标题）" },
                color = x.ink,
                fontSize = Type.sm,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
              )
              // The body is shown only when non-blank, and is cut to its first 140 characters
              // before the three-line ellipsis applies.
              if (sample.body.isNotBlank()) {
                // Line height is 1.5 times the font size; a 12 sp size, for example, gives 18 sp.
                Text(
                  sample.body.take(140),
                  color = x.inkSecondary,
                  fontSize = Type.xs,
                  lineHeight = (Type.xs.value * 1.5f).sp,
                  maxLines = 3,
                  overflow = TextOverflow.Ellipsis,
                )
              }
            }
          }
          if (!uploadEnabled) {
            Muted("开发者已暂停样本收集，已经记录的内容仍只留在本机。")
          }
          Button(
            label = when {
              // Conditions are checked in this order, so a paused collection hides the busy and
              // empty states, and an active upload hides the candidate count.
              !uploadEnabled -> "样本收集已暂停"
              uploading -> "正在匿名上传…"
              uploadCandidates.isEmpty() -> "暂无可上传的样本"
              else -> "立即匿名上传 ${uploadCandidates.size} 条"
            },
            onClick = UploadTracesRequest(nav, uploadCandidates, scope, uploadingState, resultState, appVersion, context),
            modifier = Modifier.fillMaxWidth(),
            tone = BtnTone.SOFT,
            height = 40.dp,
            enabled = uploadEnabled && uploadCandidates.isNotEmpty() && !uploading,
            busy = uploading,
          )
          // AutoLogScreenUpload writes a success message starting with "已匿名上传", and that prefix is
          // what selects the positive color here; failure messages from the client use the warning
          // color.
          uploadResult?.let {
            Text(
              it,
              color = if (it.startsWith("已匿名上传")) x.positive else x.warning,
              fontSize = Type.sm,
              lineHeight = (Type.sm.value * 1.5f).sp,
            )
          }
          // The threshold here is 3 pending uploads; with auto upload on and 1 pending, the text
          // says 2 more are needed.
          Muted(
            if (autoOn && pendingUploads >= 3) "一次最多传 20 条，剩下的下一轮接着传。"
            else if (autoOn) "还差 ${3 - pendingUploads} 条自动上传。"
            else "自动上传已关，只有这个按钮会把样本发出去。",
            size = Type.xs,
          )
        }
      }
      // The chips sit in a horizontal scroll because four labels with counts can be wider than the
      // screen.
      Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.Top,
      ) {
        // Each chip shows the count computed above for its own filter, and tapping it replaces the
        // filter value.
        Chip("全部 ${traces.size}", selected = filter == "all", onClick = { filter = "all" })
        Chip("未识别 $skippedN", selected = filter == "skipped", onClick = { filter = "skipped" })
        Chip("待确认 $draftN", selected = filter == "draft", onClick = { filter = "draft" })
        Chip("已处理 $doneN", selected = filter == "done", onClick = { filter = "done" })
      }
      if (shown.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
          // Each trace looks up an existing draft with the same id, so confirming reuses that
          // draft instead of building a new one from the trace.
          shown.forEach { trace ->
            val draft = AutoEntry.drafts.find { it.id == trace.id }
            TraceCard(
              trace = trace,
              draft = draft,
              onConfirm = { nav.openAutoDraft(it) },
              onRejudge = { nav.openAutoDraft(trace.toDraft()) },
              onIgnore = { AutoLog.dismiss(context, trace.id); nav.say("已忽略这条识别记录", ToastTone.NEUTRAL) },
            )
          }
        }
      } else {
        // The empty text tells apart a log with no traces at all from a filter that matches none.
        EmptyState(
          "zap",
          if (traces.isEmpty()) "还没有识别记录" else "这个分类是空的",
          if (traces.isEmpty()) "开启自动记账后，疑似账单的通知或支付结果页会出现在这里；识别失败的也会保留，方便你改判。"
          else "换一个筛选条件看看。识别记录最多保留 24 小时。",
        )
      }
      Spacer(Modifier.height(Space.s2))
      Muted(
        "提示：识别记录只是自动记账的中间结果，删掉或过期都不会影响账本。想关掉整个功能，回设置页关闭「自动记账功能总开关」。",
        size = Type.xs,
      )
    }
  }
}

/**
 * Builds one trace card with a header of badges (app label, a screen-reading badge, time and
 * status), then the title, body, amount line, and action buttons chosen by status.
 */
@Composable
private fun TraceCard(
  trace: AutoTrace,
  draft: AutoDraft?,
  onConfirm: (AutoDraft) -> Unit,
  onRejudge: () -> Unit,
  onIgnore: () -> Unit,
) {
  val x = s
  // A null or unknown hint counts as expense for color, but the amount itself is shown only when
  // the hint is non-null.
  val isExpense = trace.typeHint != "income"
  // Only a positive minor-unit amount is formatted; null, zero or negative leaves amount null, and
  // the row shows the undetermined-amount text.
  val amount = trace.amountMinor?.takeIf { it > 0 }?.let { Money.format(it, trace.currency) }
  Card(padding = Space.s3) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
        // The app label is cut to ten characters to keep the header row compact.
        TinyBadge(text = trace.appLabel.take(10), color = x.violetDeep, bg = x.violetBg)
        // The extra badge marks traces whose source is "screen" rather than a notification.
        if (trace.source == "screen") TinyBadge(text = "读屏", color = x.inkSecondary, bg = x.paper)
        Text(
          traceStamp(trace.postedAt),
          modifier = Modifier.weight(1f),
          color = x.inkTertiary,
          fontSize = Type.xs,
        )
        TinyBadge(
          text = statusLabel(trace.status),
          color = statusColor(trace.status),
          bg = statusBg(trace.status),
        )
      }
      Text(
        trace.title.ifBlank { "（通知没有标题）" },
        color = x.ink,
        fontSize = Type.body,
        fontWeight = FontWeight.W500,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      if (trace.body.isNotBlank()) {
        Text(
          trace.body,
          color = x.inkSecondary,
          fontSize = Type.sm,
          lineHeight = (Type.sm.value * 1.5f).sp,
          maxLines = 4,
          overflow = TextOverflow.Ellipsis,
        )
      }
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
        // The sign comes from typeHint: "+" only for "income", "-" for any other non-null hint.
        if (amount != null && trace.typeHint != null) {
          Text(
            (if (trace.typeHint == "income") "+" else "-") + amount,
            color = if (isExpense) x.expense else x.positive,
            fontSize = Type.body,
            fontWeight = FontWeight.W600,
          )
        } else {
          Text("金额未确定", color = x.inkTertiary, fontSize = Type.sm)
        }
        Text(
          "· ${confidenceLabel(trace.confidence)} · ${reasonLabel(trace.reason, trace.status)}",
          modifier = Modifier.weight(1f),
          color = x.inkTertiary,
          fontSize = Type.xs,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      if (trace.uploaded) {
        Text("已匿名上传", color = x.inkTertiary, fontSize = Type.xs)
      }
      // Draft traces get confirm and ignore buttons, and confirmed ones show only a note. Every
      // other status, skipped and ignored included, can be re-judged as a bill, with ignore
      // offered unless the trace is already ignored.
      when (trace.status) {
        "draft" -> Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
          // Uses the live draft found by id, falling back to a new draft built from the trace.
          Button("去确认", onClick = { onConfirm(draft ?: trace.toDraft()) }, tone = BtnTone.SOFT, height = 32.dp)
          Button("忽略", onClick = onIgnore, tone = BtnTone.GHOST, height = 32.dp)
        }
        "confirmed" -> Text("这一笔已经写入账本。", color = x.positive, fontSize = Type.xs)
        else -> Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
          Button("这其实是账单", onClick = onRejudge, tone = BtnTone.SOFT, height = 32.dp)
          if (trace.status != "ignored") Button("忽略", onClick = onIgnore, tone = BtnTone.GHOST, height = 32.dp)
        }
      }
    }
  }
}

/**
 * Any status other than the three named ones, "skipped" included, is labeled as unrecognized;
 * statusColor and statusBg use the same fallback, so badge text and colors stay paired.
 */
private fun statusLabel(status: String): String = when (status) {
  "draft" -> "待确认"
  "confirmed" -> "已记账"
  "ignored" -> "已忽略"
  else -> "未识别"
}

@Composable
private fun statusColor(status: String): Color {
  val x = s
  return when (status) {
    "draft" -> x.violetDeep
    "confirmed" -> x.positive
    "ignored" -> x.inkTertiary
    else -> x.warning
  }
}

@Composable
private fun statusBg(status: String): Color {
  val x = s
  return when (status) {
    "draft" -> x.violetBg
    "confirmed" -> x.positiveBg
    "ignored" -> x.paper
    else -> x.warningBg
  }
}

private fun confidenceLabel(confidence: String): String = when (confidence) {
  "high" -> "高置信"
  "medium" -> "中置信"
  "low" -> "低置信"
  else -> "未判断"
}

/**
 * A confirmed or ignored status overrides the stored reason, so a trace that was skipped and later
 * confirmed reads as booked, not as its skip reason. Unknown reason codes fall back to a generic
 * not-recorded label.
 */
private fun reasonLabel(reason: String, status: String): String {
  if (status == "confirmed") return "已入账"
  if (status == "ignored") return "已忽略"
  return when (reason) {
    "ok" -> "待确认"
    "duplicate" -> "同一笔已在待确认里"
    "no_amount" -> "没找到金额"
    "no_type" -> "没看出收支方向"
    "low_confidence" -> "证据不足"
    "request" -> "收款请求，不是实际收支"
    "foreground" -> "前台服务通知"
    "summary" -> "通知组摘要"
    "failed" -> "支付失败或未完成"
    "ongoing" -> "常驻通知"
    "transfer" -> "转账/还款类，不自动记"
    "not_bill" -> "不像实际收支"
    "ambiguous" -> "有多个不同金额，无法确定"
    "stale" -> "通知太旧"
    "handled" -> "这笔已处理过，不再重复确认"
    else -> "未记入"
  }
}

/**
 * Formats in the device's default time zone. Calendar.MONTH is zero-based, hence the +1, and hour
 * and minute are zero-padded while month and day are not, so 5 March at 9:07 renders as 3月5日
 * 09:07.
 */
private fun traceStamp(ts: Long): String {
  val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts }
  val hh = cal.get(java.util.Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
  val mm = cal.get(java.util.Calendar.MINUTE).toString().padStart(2, '0')
  return "${cal.get(java.util.Calendar.MONTH) + 1}月${cal.get(java.util.Calendar.DAY_OF_MONTH)}日 $hh:$mm"
}

/** 手动匿名上传 [candidates]；正在上传或没有候选时不动。 */
internal fun AutoLogScreenUpload(
  scope: CoroutineScope,
  uploading: MutableState<Boolean>,
  uploadResult: MutableState<String?>,
  appVersion: String,
  context: Context,
  candidates: List<AutoTrace>,
) {
  // Returning early while an upload is running stops a second tap from launching a parallel upload
  // of the same candidates.
  if (uploading.value || candidates.isEmpty()) return
  uploading.value = true
  // Clears the previous outcome so old success or error text disappears while the new upload runs.
  uploadResult.value = null
  scope.launch {
    // candidates is the list captured when the button was clicked. markUploaded
    // uses the same ids, so only what was actually sent is marked, even if traces
    // change during the upload.
    val samples = AutoSampleClient.samplesOf(candidates)
    val out = AutoSampleClient.upload(samples, appVersion)
    // Reset before the result is inspected, so the button re-enables after both success and
    // failure.
    uploading.value = false
    when (out) {
      is AutoSampleClient.Out.Ok -> {
        // Only a successful response marks the sent ids; the count in the message comes from the
        // reply's accepted field, not from the number of candidates.
        AutoLog.markUploaded(context, candidates.map { it.id })
        uploadResult.value = "已匿名上传 ${out.accepted} 条样本，谢谢帮忙改进识别。"
      }
      is AutoSampleClient.Out.Failed -> uploadResult.value = out.message
    }
  }
}

/** 实验功能的说明条。 */
@Composable
private fun ExperimentalNotice(text: String) {
  // A warning-tinted row with a fixed label on the left and the text filling the remaining width.
  Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.sm)).background(s.warningBg).padding(Space.s3),
    horizontalArrangement = Arrangement.spacedBy(Space.s2),
  ) {
    Text("实验", color = s.warning, fontSize = Type.xs, fontWeight = FontWeight.W600)
    Text(text, Modifier.weight(1f), color = s.inkSecondary, fontSize = Type.xs, lineHeight = (Type.xs.value * 1.55f).sp)
  }
}

/** 记录卡上的小标签。 */
@Composable
private fun TinyBadge(text: String, color: Color, bg: Color) {
  // A single-line label with small padding on a rounded background in the given color.
  Text(
    text,
    Modifier.clip(RoundedCornerShape(Radius.xs)).background(bg).padding(horizontal = 6.dp, vertical = 1.dp),
    color = color, fontSize = Type.xs, maxLines = 1,
  )
}
