package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/*
 * End callback for generateChatRaw: turns the loading indicator off.
 */
internal class HideChatLoadingAction(
    private val loadingModel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set directly, not posted through a Handler like the streamed pieces.
        loadingModel.value = false
    }
}
