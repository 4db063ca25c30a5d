/*
 * Click handler that opens a Shot's full image by writing its uri into the shared openShot state.
 */
package plan.jiyiho.cn.tally.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

// 打开整图：把这条 Shot 的 uri 写入 openShot。
private class OpenShotAction(
    private val item: AiChatItem,
    private val openShot: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any uri already stored, and the cast requires a Shot item.
        openShot.value = (item as AiChatItem.Shot).uri
    }
}
