package plan.jiyiho.cn.tally.screens

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.OfflineSpeech

/** Lifecycle cleanup: mark the screen gone and release the speech recognizer and any
  * live offline session. */
class ScreenDisposer(
    private val screenGone: MutableState<Boolean>,
    private val speechRecognizer: MutableState<SpeechRecognizer?>,
    private val offlineSession: MutableState<OfflineSpeech.Session?>
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, so the screen counts as gone before anything is released.
        screenGone.value = true
        // If destroy throws, the recognizer is still cleared and the offline session still
        // cancelled.
        runCatching { speechRecognizer.value?.destroy() }
        speechRecognizer.value = null
        offlineSession.value?.cancel(); offlineSession.value = null
        // Runs even when no session was live.
        OfflineSpeech.release()
    }
}
