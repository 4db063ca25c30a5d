/*
 * Shows the progress state of an AI request: a typing indicator, a status line, a cancel control
 * and, once a preview exists, a one-line summary of the parsed entry. The caller owns both state
 * flags; this composable only reads loadingModel and only ever sets stopped to true, so reacting
 * to cancellation and clearing the flag happen elsewhere.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.tally.ai.AiEntryPreview
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
fun AiEntryStatusContent(
    preview: AiEntryPreview?,
    scheme: plan.jiyiho.cn.tally.ui.theme.Scheme,
    mode: AiMode,
    loadingModel: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
            TypingDots(scheme.violet)
            // Model loading takes precedence over mode, and modes other than ENTRY and INSIGHT get
            // a generic message.
            Text(
                if (loadingModel.value) "正在把模型加载到内存…"
                else when (mode) {
                    AiMode.ENTRY -> "正在整理这笔账…"
                    AiMode.INSIGHT -> "正在看账本…"
                    else -> "正在想…"
                },
                color = scheme.inkSecondary, fontSize = Type.sm,
                maxLines = 1,
            )
            // remember keeps one lambda across recompositions, so pressable receives the same
            // click handler each time.
            val onCancel = remember { { stopped.value = true } }
            Text("取消", Modifier.pressable(onClick = onCancel),
                color = scheme.violetDeep, fontSize = Type.xs)
        }
        if (preview != null) {
            // A formatted amount is used only when amountMinor is present and Money.format returns
            // non-null; otherwise the raw amountText is used, and if that is null too no amount is
            // shown.
            val amountText = preview.amountMinor?.let { Money.format(it, preview.currency) ?: preview.amountText }
                ?: preview.amountText
            // Null and blank fields are dropped, so categoryPath "Food", merchant "" and
            // accountName "Cash" give "Food · Cash"; if all are empty the detail text is skipped.
            val detail = listOfNotNull(preview.categoryPath, preview.merchant, preview.accountName)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Any type other than exactly "income", including null, is shown as an expense.
                Text(
                    if (preview.type == "income") "收入" else "支出",
                    color = if (preview.type == "income") scheme.positive else scheme.expense,
                    fontSize = Type.xs,
                    fontWeight = FontWeight.W500,
                    maxLines = 1,
                )
                if (amountText != null) {
                    Text(amountText, color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W600, maxLines = 1)
                }
                if (detail.isNotEmpty()) {
                    Text(detail, color = scheme.inkSecondary, fontSize = Type.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
