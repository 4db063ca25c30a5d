/*
 * Shows the on-device model card, whose body is chosen by the AiModelState variant. Download and
 * import show a progress bar with a cancel button, while verifying and ready show one status line.
 * Absent and failed list a download button for each AiModels.all entry, plus import and
 * manual-entry buttons. The card only renders state and forwards taps. The actual download, import
 * and fallback work happens in the callbacks.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ai.AiModelSpec
import plan.jiyiho.cn.tally.ai.AiModelState
import plan.jiyiho.cn.tally.ai.AiModels
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.ProgressTrack
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * 本地记账模型:未安装时列出可下载的模型(内存不够的标注出来),也可从文件导入或改用手动记账;
 * 下载、导入中显示进度并可取消。
 */
@Composable
internal fun ModelCard(
    model: AiModelState,
    totalRamBytes: Long,
    onDownload: (AiModelSpec) -> Unit,
    onImport: () -> Unit,
    onManual: () -> Unit,
) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            SectionTitle("本地记账模型")
            when (model) {
                is AiModelState.Downloading -> {
                    // The fraction is received/total, with 0 when total is not positive, which
                    // avoids a NaN or infinite value. For example, 52_428_800 of 104_857_600 gives
                    // 0.5.
                    ProgressTrack(if (model.total > 0) model.received.toFloat() / model.total else 0f)
                    Button("取消", ModelCardCancelAction, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
                }
                is AiModelState.Importing -> {
                    ProgressTrack(if (model.total > 0) model.received.toFloat() / model.total else 0f)
                    Button("取消", ModelCardCancelAction, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
                }
                is AiModelState.Verifying -> Muted("正在校验 ${model.fileName}…")
                is AiModelState.Ready -> Muted("已安装 ${model.model.title}")
                is AiModelState.Failed, AiModelState.Absent -> {
                    // Failed shares the Absent branch, so a failed attempt shows its message above
                    // the same download and import choices, which lets the user retry.
                    if (model is AiModelState.Failed) Muted(model.message)
                    AiModels.all.forEach { spec ->
                        val tight = totalRamBytes in 1 until spec.minRamBytes
                        // Size is shown in whole MiB by integer division. So 1_610_612_736 bytes
                        // reads 1536 MB, and anything under 1 MiB reads 0 MB.
                        Button(
                            "下载 ${spec.title} · ${spec.sizeBytes / 1_048_576} MB" + if (tight) "（内存偏小）" else "",
                            { onDownload(spec) }, Modifier.fillMaxWidth(), tone = BtnTone.GHOST,
                        )
                    }
                    Button("从文件导入", onImport, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
                    Button("改用手动记账", onManual, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
                }
            }
        }
    }
}
