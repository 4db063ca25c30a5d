package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/*
 * Start callback for generateChatRaw: turns the loading indicator on.
 */
internal class ShowChatLoadingAction(
    private val loadingModel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set directly, not posted through a Handler like the streamed pieces.
        loadingModel.value = true
    }
}
