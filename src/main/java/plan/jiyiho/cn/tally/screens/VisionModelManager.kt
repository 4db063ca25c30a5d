/*
 * Renders controls driven entirely by VisionModelStore.state: each state shows its own text,
 * progress bar or buttons. The buttons only call the store, and the store updates the state this
 * reads, which recomposes the view.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.VisionModelState
import plan.jiyiho.cn.tally.ai.VisionModelStore
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.ProgressTrack
import plan.jiyiho.cn.tally.ui.theme.Space

/** 本地看图模型(模型与投影两个文件):下载、进度、取消、删除。 */
@Composable
internal fun VisionModelManager(nav: Nav) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        when (val st = VisionModelStore.state) {
            VisionModelState.Absent -> {
                Muted("在本机读截图和照片里的账单。")
                Button("下载看图模型", { VisionModelStore.download(context) }, tone = BtnTone.GHOST, icon = "download")
            }
            is VisionModelState.Downloading -> {
                // A total of zero or less shows an empty bar instead of dividing by zero; 50 of
                // 200 bytes shows 0.25.
                ProgressTrack(if (st.total > 0) st.received.toFloat() / st.total else 0f)
                Button("取消", { VisionModelStore.cancel() }, tone = BtnTone.GHOST)
            }
            is VisionModelState.Importing -> ProgressTrack(if (st.total > 0) st.received.toFloat() / st.total else 0f)
            is VisionModelState.Verifying -> Muted("正在校验 ${st.fileName}…")
            is VisionModelState.Ready -> {
                // The sizes of both files are summed and shown in whole MiB, rounded down by
                // integer division; for example, 1,572,864 bytes shows 1 MB.
                Muted("已就绪 · ${(st.modelBytes + st.mmprojBytes) / 1_048_576} MB")
                // The toast is shown as soon as delete() returns.
                Button("删除", { VisionModelStore.delete(); nav.say("已删除看图模型") }, tone = BtnTone.GHOST)
            }
            is VisionModelState.Failed -> {
                Muted(st.message)
                Button("重试", { VisionModelStore.download(context) }, tone = BtnTone.GHOST)
            }
        }
    }
}
