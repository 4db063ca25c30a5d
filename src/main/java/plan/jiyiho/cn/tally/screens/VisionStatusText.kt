/*
 * Picks the status line shown while an image is being handled, based on the mode and two shared
 * states. Reading both MutableStates here makes the text recompose when either one changes.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Type

// 看图状态字：读图模型工作中时带已用秒数，否则按模式给固定文案。
@Composable
internal fun VisionStatusText(mode: AiMode, scheme: Scheme, visionReading: MutableState<Boolean>, shotSeconds: MutableState<Int>) {
    Text(
        when {
            visionReading.value -> buildString {
                append(if (mode == AiMode.ENTRY) "本地看图模型正在读账单…" else "点点正在研究图片中")
                if (shotSeconds.value > 0) append("　已用 ").append(shotSeconds.value).append(" 秒")
            }
            // When not reading, no seconds are added. ENTRY gets this label and every other mode
            // gets the one below.
            mode == AiMode.ENTRY -> "正在读截图里的文字…"
            else -> "正在看看这张图…"
        },
        color = scheme.inkSecondary, fontSize = Type.sm,
    )
}
