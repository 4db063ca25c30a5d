/*
 * Handles text that the offline session finished recognizing. Unless the screen is gone, it resets
 * the listening, preparing, session and heard state, then sends the text with sendText.
 */
package plan.jiyiho.cn.tally.screens

import android.os.Handler

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.ai.OfflineSpeech

internal class OfflineSessionText(
    private val screenGone: MutableState<Boolean>,
    private val listening: MutableState<Boolean>,
    private val voicePreparing: MutableState<Boolean>,
    private val offlineSession: MutableState<OfflineSpeech.Session?>,
    private val heard: MutableState<String>,
    private val thinking: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loadingModel: MutableState<Boolean>,
    private val confused: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val chatRaw: MutableState<String>,
    private val mainHandler: Handler,
    private val partialRaw: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        // After the screen is gone, nothing is reset or sent.
        if (screenGone.value) return
        listening.value = false
        voicePreparing.value = false
        offlineSession.value = null
        heard.value = ""
        // sendText gets the same thinking, model, chat and partial-text state that
        // OfflineSessionFailure passes to startListening, so typed, offline and fallback input
        // feed one chat state.
        sendText(
            thinking,
            scope,
            loadingModel,
            confused,
            stopped,
            chatRaw,
            mainHandler,
            partialRaw,
            text,
        )
    }
}
