/*
 * Renders one lazy-list row for the voice-listening entry: a Blob in the LISTENING state beside a
 * Bubble that hosts VoiceListeningContent. Each MutableState is forwarded as the holder itself,
 * not its value, so VoiceListeningContent reads and writes the caller's own speech state and the
 * row recomposes with it. The row keeps no state of its own; it only lays out and forwards.
 */
package plan.jiyiho.cn.tally.screens

import android.speech.SpeechRecognizer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ai.OfflineSpeech
import plan.jiyiho.cn.tally.ui.Blob
import plan.jiyiho.cn.tally.ui.BlobState
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * Must be called inside a LazyColumn or LazyRow item block, because the receiver is LazyItemScope.
 */
@Composable
internal fun LazyItemScope.AiEntryScreenItemContent(
    scheme: Scheme,
    voicePreparing: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    offlineSession: MutableState<OfflineSpeech.Session?>,
    offlineStopRequested: MutableState<Boolean>,
    speechRecognizer: MutableState<SpeechRecognizer?>,
    heard: MutableState<String>,
) {
    // animateItem exists only on LazyItemScope, which is why this is an extension of it.
    Row(
        modifier = Modifier.fillMaxWidth().animateItem(),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.Bottom,
    ) {
        // With Alignment.Bottom, the Blob stays level with the bubble's bottom edge as the bubble
        // grows taller.
        Blob(state = BlobState.LISTENING, avatar = ChatAvatar)
        Bubble(content = {
            VoiceListeningContent(
                scheme = scheme,
                voicePreparing = voicePreparing,
                listening = listening,
                offlineSession = offlineSession,
                offlineStopRequested = offlineStopRequested,
                speechRecognizer = speechRecognizer,
                heard = heard,
            )
        })
    }
}
