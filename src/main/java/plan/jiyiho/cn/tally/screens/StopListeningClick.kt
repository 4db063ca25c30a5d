package plan.jiyiho.cn.tally.screens

import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.OfflineSpeech

// Click handler that stops the current voice input.
internal class StopListeningClick(
private val listening: MutableState<Boolean>,
private val voicePreparing: MutableState<Boolean>,
private val offlineSession: MutableState<OfflineSpeech.Session?>,
private val offlineStopRequested: MutableState<Boolean>,
private val speechRecognizer: MutableState<SpeechRecognizer?>
): Function0<Unit> { override fun invoke() { stopListening(listening, voicePreparing, offlineSession, offlineStopRequested, speechRecognizer) } }
