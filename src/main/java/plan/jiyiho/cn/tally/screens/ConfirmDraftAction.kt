/*
 * Wraps confirming a draft bubble as a () -> Unit click handler that passes the draft, with nav,
 * scope and flash, to confirm.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.BlobState

// 就地确认本气泡这条草稿。
internal class ConfirmDraftAction(
    private val item: AiChatItem,
    private val nav: Nav,
    private val scope: CoroutineScope,
    private val flash: MutableState<BlobState?>,
) : () -> Unit {
    override fun invoke() {
        // item must be an AiChatItem.Draft; any other kind throws ClassCastException on click, not
        // at construction.
        confirm(nav, scope, flash, (item as AiChatItem.Draft).draft)
    }
}
