/*
 * Shows one block per value of SpeechModelStore.state, so the screen changes only when that state
 * does. Every button just calls the store to download, cancel or delete, and nothing here sets the
 * state itself.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.SpeechModelState
import plan.jiyiho.cn.tally.ai.SpeechModelStore
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.ProgressTrack
import plan.jiyiho.cn.tally.ui.theme.Space

/** 离线中文语音模型:下载、进度、取消、删除。 */
@Composable
internal fun SpeechModelManager(nav: Nav) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        when (val st = SpeechModelStore.state) {
            SpeechModelState.Absent -> {
                Muted("离线识别语音，不上传录音。")
                Button("下载语音模型", { SpeechModelStore.download(context) }, tone = BtnTone.GHOST, icon = "download")
            }
            is SpeechModelState.Downloading -> {
                // A non-positive total, such as an unknown size, gives an empty bar instead of
                // dividing by zero; 30 of 120 received gives 0.25.
                ProgressTrack(if (st.total > 0) st.received.toFloat() / st.total else 0f)
                Button("取消", { SpeechModelStore.cancel() }, tone = BtnTone.GHOST)
            }
            // No button is shown here, so nothing can be cancelled or retried while this state
            // lasts.
            SpeechModelState.Verifying -> Muted("正在校验…")
            SpeechModelState.Ready -> Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                Muted("已就绪")
                // The toast follows delete() at once, and no result of it is checked first.
                Button("删除", { SpeechModelStore.delete(); nav.say("已删除语音模型") }, tone = BtnTone.GHOST)
            }
            is SpeechModelState.Failed -> {
                Muted(st.message)
                // Retry starts the same download call as the Absent case.
                Button("重试", { SpeechModelStore.download(context) }, tone = BtnTone.GHOST)
            }
        }
    }
}
