/*
 * Shows voice-input progress: a status line with animated dots, a 停 tap target that stops input,
 * and up to two lines of recognised text. It reads only voicePreparing and heard itself. The
 * listening, session, stop-request and recognizer holders are handed to StopListeningClick, which
 * does the stopping when tapped.
 */
package plan.jiyiho.cn.tally.screens

import android.speech.SpeechRecognizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.tally.ai.OfflineSpeech
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// Bubble content shown while voice input is being prepared or listened to.
@Composable
internal fun VoiceListeningContent(
    scheme: Scheme,
    voicePreparing: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    offlineSession: MutableState<OfflineSpeech.Session?>,
    offlineStopRequested: MutableState<Boolean>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    heard: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            TypingDots(scheme.violet)
            // Because voicePreparing.value is read here, changing it recomposes the label: true
            // shows the preparing text, false the listening text.
            Text(if (voicePreparing.value) "正在准备语音…" else "正在听…", color = scheme.inkSecondary, fontSize = Type.sm, maxLines = 1)
            // Stop handler is created once and kept across recompositions. It keeps the state
            // holders passed at that time. Value changes inside those holders still reach it.
            val onStop = remember { StopListeningClick(listening, voicePreparing, offlineSession, offlineStopRequested, speechRecognizer) }
            // StopListeningClick implements Function0<Unit>, so it can be passed wherever a () ->
            // Unit click action is expected.
            Text("停", Modifier.pressable(onStop), scheme.violetDeep, Type.xs)
        }
        // An empty or whitespace-only transcript hides this text entirely rather than leaving a
        // blank line.
        if (heard.value.isNotBlank()) {
            // Line height is 1.5 times the font size; for example, a 14sp size would give 21sp.
            // Overflow beyond two lines ends in an ellipsis, so the bubble's height stays bounded.
            Text(heard.value, color = scheme.ink, fontSize = Type.sm, lineHeight = (Type.sm.value * 1.5f).sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}
