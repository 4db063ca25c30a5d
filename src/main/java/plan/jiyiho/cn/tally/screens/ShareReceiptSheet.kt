/*
 * Builds and shares a receipt image for one set of transactions. The sheet keeps three choices:
 * period, hide details and hide amounts. It turns them into a ShareReceiptModel with the core
 * builder and the privacy trim. receiptLines flattens the model into text lines used by both the
 * on-screen preview and renderShareReceipt, which draws them onto a bitmap for shareCardImage. A
 * new request from nav resets all choices, and closing the sheet clears both the open flag and the
 * request.
 */
package plan.jiyiho.cn.tally.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.ShareReceiptDetailRow
import plan.jiyiho.cn.tally.core.ShareReceiptDetails
import plan.jiyiho.cn.tally.core.ShareReceiptModel
import plan.jiyiho.cn.tally.core.ShareReceiptPrivacy
import plan.jiyiho.cn.tally.core.ShareReceiptSummary
import plan.jiyiho.cn.tally.core.buildShareReceiptSource
import plan.jiyiho.cn.tally.core.shareReceiptPeriodName
import plan.jiyiho.cn.tally.core.shareReceiptRange
import plan.jiyiho.cn.tally.core.trimShareReceipt
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.ToggleRow
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Index-aligned with the segment labels in the sheet: index 0 is "all", index 3 is "lastMonth".
 */
private val RECEIPT_PERIOD_KEYS = listOf("all", "week", "month", "lastMonth")

/** 分享小票:按关键词汇总的支出,可选区间、隐藏明细或金额,画成图片分享。 */
@Composable
fun ShareReceiptSheet(nav: Nav, visible: Boolean) {
    val context = LocalContext.current
    val request = nav.shareReceiptRequest
    // Keyed on the request, so each new request starts again at the first period with nothing
    // hidden.
    var periodIndex by remember(request) { mutableStateOf(0) }
    var hideDetail by remember(request) { mutableStateOf(false) }
    var hideAmount by remember(request) { mutableStateOf(false) }
    // The time is captured once per request, so the period ranges stay fixed while the user
    // toggles options.
    val now = remember(request) { System.currentTimeMillis() }
    // Rebuilt whenever the request or any choice changes, and null when there is no request.
    val model = remember(request, periodIndex, hideDetail, hideAmount) {
        request?.let {
            val key = RECEIPT_PERIOD_KEYS[periodIndex]
            val source = buildShareReceiptSource(
                it.transactions, it.keyword, Store.accounts, Store.categories, it.currency, now,
                range = shareReceiptRange(key, now, now, now), periodName = shareReceiptPeriodName(key, now),
            )
            trimShareReceipt(source, ShareReceiptPrivacy(hideDetail, hideAmount))
        }
    }
    val close = { nav.shareReceiptOpen = false; nav.shareReceiptRequest = null }
    // The sheet only shows with a model, and the guard below stops content from composing during
    // dismissal once the model is gone.
    Sheet(visible = visible && model != null, title = "分享小票", onDismiss = close) {
        if (model == null) return@Sheet
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            Segmented(listOf("全部", "本周", "本月", "上月"), periodIndex, { periodIndex = it }, Modifier.fillMaxWidth(), true)
            ToggleRow("隐藏明细", hideDetail, { hideDetail = it })
            ToggleRow("隐藏金额", hideAmount, { hideAmount = it })
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                    receiptLines(model).forEach { Text(it, color = s.ink, fontSize = Type.sm) }
                }
            }
            Button(
                "分享图片",
                {
                    // Any exception from drawing or sharing is caught and shown as the same toast.
                    runCatching { shareCardImage(context, renderShareReceipt(model)) }
                        .onFailure { nav.say("这台设备上没有能接收图片的应用", ToastTone.DANGER) }
                },
                Modifier.fillMaxWidth(),
                icon = "upload",
            )
        }
    }
}

/** 小票的文字行,预览与图片共用。 */
private fun receiptLines(model: ShareReceiptModel): List<String> = buildList {
    // The title is always the first line, which the image draws in bold.
    add(model.title)
    // Empty labels are dropped before joining, so one label gives no separator. When both are
    // empty, an empty line is still added.
    add(listOf(model.periodLabel, model.rangeLabel).filter { it.isNotEmpty() }.joinToString(" · "))
    // A count-only summary adds just its note. A full summary adds the total with the count, the
    // average, and the last date when one exists.
    when (val sum = model.summary) {
        is ShareReceiptSummary.CountOnly -> add(sum.note)
        is ShareReceiptSummary.Full -> {
            add("合计 " + Money.format(sum.totalMinor, sum.currency) + " · 共 ${model.count} 笔")
            add("平均 " + Money.format(sum.averageMinor, sum.currency))
            sum.lastDateText?.let { add(it) }
        }
    }
    val details = model.details
    // Detail rows and the limit note appear only when the details are visible, so hidden details
    // add no lines at all.
    if (details is ShareReceiptDetails.Visible) {
        details.rows.forEach { row ->
            add(
                when (row) {
                    is ShareReceiptDetailRow.WithAmount -> "${row.dateLabel}  ${row.titleLabel}  ${Money.format(row.amountMinor, row.currency)}"
                    is ShareReceiptDetailRow.WithoutAmount -> "${row.dateLabel}  ${row.titleLabel}"
                },
            )
        }
        if (details.limitNote.isNotEmpty()) add(details.limitNote)
    }
}

/** 把小票画成白底图片:标题加粗,其余逐行。 */
private fun renderShareReceipt(model: ShareReceiptModel): Bitmap {
    // Each line is translated before drawing, so the image follows the app language while the
    // preview shows the untranslated text.
    val lines = receiptLines(model).map { I18n.translate(it) }
    val width = 720
    val lineH = 44f
    val pad = 48f
    // The height is two paddings plus one line step per line and one more. For 5 lines that is 96
    // + 44 × 6 = 360 px, which leaves a padding and a line step below the last baseline.
    val bitmap = Bitmap.createBitmap(width, (pad * 2 + lineH * (lines.size + 1)).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF17171A.toInt(); textSize = 28f; typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
    val bold = Paint(paint).apply { textSize = 36f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    // Baseline i sits at pad + lineH × (i + 1), so the first baseline is at 92 px. Lines are not
    // wrapped, and each one is a single drawText call starting at the left padding.
    lines.forEachIndexed { i, line -> canvas.drawText(line, pad, pad + lineH * (i + 1), if (i == 0) bold else paint) }
    return bitmap
}
