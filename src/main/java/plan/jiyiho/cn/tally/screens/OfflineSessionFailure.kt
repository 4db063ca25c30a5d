/*
 * Reacts to a failed offline speech session. Unless the screen is gone, it first clears the
 * listening, preparing, session and heard state, then acts on the failure kind. UNAVAILABLE falls
 * back to startListening, NO_SPEECH shows a warning toast, and any other kind only leaves the
 * state reset. The class holds every state object and helper that startListening needs. It must
 * therefore get the same instances the screen reads, or the fallback would update state nobody
 * shows.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.speech.SpeechRecognizer

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.OfflineSpeech
import plan.jiyiho.cn.tally.ui.ToastTone

internal class OfflineSessionFailure(
    private val nav: Nav,
    private val screenGone: MutableState<Boolean>,
    private val listening: MutableState<Boolean>,
    private val voicePreparing: MutableState<Boolean>,
    private val offlineSession: MutableState<OfflineSpeech.Session?>,
    private val heard: MutableState<String>,
    private val context: Context,
    private val thinking: MutableState<Boolean>,
    private val systemVoice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val speechRecognizer: MutableState<SpeechRecognizer?>,
    private val scope: CoroutineScope,
    private val loadingModel: MutableState<Boolean>,
    private val confused: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val chatRaw: MutableState<String>,
    private val mainHandler: Handler,
    private val partialRaw: MutableState<String>,
    private val speechRetriedWithoutLanguage: MutableState<Boolean>,
) : (OfflineSpeech.Failure) -> Unit {

    override fun invoke(failure: OfflineSpeech.Failure) {
        // Once the screen is gone, no state changes and no fallback or toast happens.
        if (screenGone.value) return
        // The reset comes before the when, so every failure kind leaves voice input idle.
        listening.value = false
        voicePreparing.value = false
        offlineSession.value = null
        heard.value = ""
        when (failure) {
            // Offline recognition can't run here, so input restarts through startListening with
            // the launcher, recognizer and send-path state it needs.
            OfflineSpeech.Failure.UNAVAILABLE ->
                startListening(
                    context,
                    listening,
                    thinking,
                    nav,
                    heard,
                    systemVoice,
                    speechRecognizer,
                    scope,
                    loadingModel,
                    confused,
                    stopped,
                    chatRaw,
                    mainHandler,
                    partialRaw,
                    speechRetriedWithoutLanguage,
                )
            // Nothing was recognized, so the user is asked to speak again.
            OfflineSpeech.Failure.NO_SPEECH ->
                nav.say("没听清，再说一次试试", ToastTone.WARNING)
            else -> Unit
        }
    }
}
