package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.OfflineSpeech
import plan.jiyiho.cn.tally.ui.ToastTone

/** 系统识别的请求：中文、带中间结果；[withLanguage] 为假时不指定语言（部分识别服务不认 zh-CN）。 */
internal fun recognizerIntent(withLanguage: Boolean): Intent =
    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        if (withLanguage) putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
    }

/**
 * 离线识别不可用时的语音输入：有系统识别服务就在页内听，没有就打开系统的识别页（结果经 [systemVoice] 回来）。
 * 听到的整句交给 [sendText]。
 */
internal fun startListening(
    context: Context,
    listening: MutableState<Boolean>,
    thinking: MutableState<Boolean>,
    nav: Nav,
    heard: MutableState<String>,
    systemVoice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    scope: CoroutineScope,
    loadingModel: MutableState<Boolean>,
    confused: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    chatRaw: MutableState<String>,
    mainHandler: Handler,
    partialRaw: MutableState<String>,
    speechRetriedWithoutLanguage: MutableState<Boolean>,
) {
    if (thinking.value) return
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
        listening.value = false
        runCatching { systemVoice.launch(recognizerIntent(withLanguage = true)) }
            .onFailure { nav.say("这台设备没有可用的语音识别", ToastTone.WARNING) }
        return
    }
    val recognizer = speechRecognizer.value
        ?: SpeechRecognizer.createSpeechRecognizer(context).also { speechRecognizer.value = it }
    listening.value = true
    heard.value = ""
    recognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!text.isNullOrBlank()) heard.value = text
        }

        override fun onResults(results: Bundle?) {
            listening.value = false
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            heard.value = ""
            if (text.isBlank()) nav.say("没听清，再说一次试试", ToastTone.WARNING)
            else sendText(thinking, scope, loadingModel, confused, stopped, chatRaw, mainHandler, partialRaw, text)
        }

        override fun onError(error: Int) {
            listening.value = false
            heard.value = ""
            val languageRefused = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
            when {
                // 识别服务不认中文时，不指定语言再试一次。
                languageRefused && !speechRetriedWithoutLanguage.value -> {
                    speechRetriedWithoutLanguage.value = true
                    startListening(
                        context, listening, thinking, nav, heard, systemVoice, speechRecognizer, scope,
                        loadingModel, confused, stopped, chatRaw, mainHandler, partialRaw, speechRetriedWithoutLanguage,
                    )
                }
                error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    nav.say("没听清，再说一次试试", ToastTone.WARNING)
                error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    nav.say("需要麦克风权限才能语音记账", ToastTone.WARNING)
                error == SpeechRecognizer.ERROR_CLIENT -> Unit
                else -> nav.say("语音识别出错了，改用打字试试", ToastTone.WARNING)
            }
        }
    })
    recognizer.startListening(recognizerIntent(withLanguage = !speechRetriedWithoutLanguage.value))
}

/** 停止当前语音输入：离线识别收尾后把听到的整句交回；系统识别就此停下并给出结果。 */
internal fun stopListening(
    listening: MutableState<Boolean>,
    voicePreparing: MutableState<Boolean>,
    offlineSession: MutableState<OfflineSpeech.Session?>,
    offlineStopRequested: MutableState<Boolean>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
) {
    val session = offlineSession.value
    if (session != null) {
        offlineStopRequested.value = true
        session.stop()
        return
    }
    runCatching { speechRecognizer.value?.stopListening() }
    listening.value = false
    voicePreparing.value = false
}
