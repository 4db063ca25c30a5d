/*
 * Renders the export-before-clear block: a header row whose button opens or closes the section,
 * and, while open, two passphrase fields and a confirm button. The caller owns all the
 * MutableState values. This code reads them and hands them to ClearExportReset and
 * ClearExportConfirm, which write them. Toggling through ClearExportReset also blanks both inputs,
 * so reopening starts empty.
 */
package plan.jiyiho.cn.tally.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 清除前的「导出加密备份」区块：展开后输入两次口令，生成加密备份并保存。 */
@Composable
internal fun ClearExportSection(
  nav: Nav,
  scope: CoroutineScope,
  sealedSaver: ManagedActivityResultLauncher<String, Uri?>,
  pendingSave: MutableState<Pair<String, ByteArray>?>,
  clearExportOpen: MutableState<Boolean>,
  clearExportPass: MutableState<String>,
  clearExportAgain: MutableState<String>,
  clearExportBusy: MutableState<Boolean>,
  clearExportMismatch: Boolean, // 由调用方算好——本节只渲染
) {
  Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
      // Weight 1f gives the text column the width left over in the row, so the button keeps its
      // own size.
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("先导出一份加密备份", fontSize = Type.sm, fontWeight = FontWeight.W600, color = S.ink)
        Muted("账户、账单、分类、标签与设置一起打包，用口令加密。", size = Type.xs)
      }
      // The remembered reset holds the state objects rather than their values, so a click reads
      // the values current at that moment.
      Button(
        if (clearExportOpen.value) "收起" else "导出",
        remember { ClearExportReset(clearExportOpen, clearExportPass, clearExportAgain) },
        tone = BtnTone.SOFT,
        height = 32.dp,
      )
    }

    // The confirm button is enabled only when the passphrase has at least 8 characters, the two
    // entries match, and no export is running; for example, two matching 7-character entries still
    // leave it disabled.
    if (clearExportOpen.value) {
      Field(
        "口令", error = if (clearExportMismatch) "两次输入不一致" else null,
      ) { ClearExportPassField(clearExportPass) }
      Field(
        "再输一次", error = if (clearExportMismatch) "两次输入不一致" else null,
      ) { ClearExportAgainField(clearExportAgain) }
      // 生成加密备份并保存
      Button(
        if (clearExportBusy.value) {
          "正在加密…"
        } else {
          "生成并保存"
        },
        ClearExportConfirm(nav, scope, clearExportPass, clearExportAgain, clearExportBusy, sealedSaver, pendingSave, clearExportOpen),
        modifier = Modifier.fillMaxWidth(),
        tone = BtnTone.GHOST,
        height = 40.dp,
        enabled = clearExportPass.value.length >= 8 && !clearExportMismatch && !clearExportBusy.value,
        busy = clearExportBusy.value,
      )
    }
  }
}

/** 切「导出加密备份」开合，并清空口令与复口令。 */
private class ClearExportReset(
  private val clearExportOpen: MutableState<Boolean>,
  private val clearExportPass: MutableState<String>,
  private val clearExportAgain: MutableState<String>,
) : () -> Unit {
  /**
   * Closing discards any typed passphrase, and opening shows empty fields.
   */
  override fun invoke() {
    clearExportOpen.value = !clearExportOpen.value
    clearExportPass.value = ""
    clearExportAgain.value = ""
  }
}
