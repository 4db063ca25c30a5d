/*
 * Renders the modal currently set on nav as a centered dialog with confirm and cancel buttons and,
 * when the modal asks for it, an acknowledgement checkbox. Dismissing the dialog itself clears
 * nav.modal. Confirm runs onConfirm once, then both buttons lock and confirm shows as busy. The
 * local acknowledgement and submission flags last only while the same modal object stays set.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CenterDialog
import plan.jiyiho.cn.tally.ui.CheckRow
import plan.jiyiho.cn.tally.ui.theme.Space

@Composable
fun ModalLayer(nav: Nav) {
    val m = nav.modal
    // Keyed on the modal, so both flags reset to false whenever a different modal is shown.
    var ack by remember(m) { mutableStateOf(false) }
    var submitted by remember(m) { mutableStateOf(false) }
    CenterDialog(
        visible = m != null,
        title = m?.title.orEmpty(),
        description = m?.description,
        onDismiss = remember(nav) { { nav.modal = null } },
        footer = {
            if (m != null) Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
                // For example, needsAck true with the box unticked gives false, and after one
                // confirm click submitted keeps it false whatever ack is.
                val confirmEnabled = !((m.needsAck && !ack) || submitted)
                val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
                // Without an onCancel, cancel acts as a system back press through the current back
                // dispatcher owner, if there is one.
                val dismiss: () -> Unit = m.onCancel ?: { backDispatcher?.onBackPressed() }
                Button(
                    label = m.confirmLabel,
                    onClick = { if (confirmEnabled) { submitted = true; m.onConfirm() } },
                    tone = if (m.danger) BtnTone.DANGER else BtnTone.PRIMARY,
                    enabled = confirmEnabled,
                    busy = submitted,
                    modifier = Modifier.weight(1f),
                )
                Button(
                    label = "取消",
                    onClick = dismiss,
                    tone = BtnTone.GHOST,
                    enabled = !submitted,
                )
            }
        },
    ) {
        if (m != null && m.needsAck) {
            val onAck = { v: Boolean -> ack = v }
            CheckRow(
                checked = ack,
                onChange = onAck,
                label = m.ackLabel ?: GENERIC_ACK,
            )
        }
    }
}

private const val GENERIC_ACK = "我已了解上面列出的影响，确认要继续。"
