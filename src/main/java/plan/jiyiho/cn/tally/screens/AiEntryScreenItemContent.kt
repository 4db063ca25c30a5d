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
 * Holds the MutableState handles rather than their values, so the bubble reads and writes the
 * screen's shared voice state directly.
 */
internal class AiEntryScreenItemContent(
    private val scheme: Scheme,
    private val voicePreparing: MutableState<Boolean>,
    private val listening: MutableState<Boolean>,
    private val offlineSession: MutableState<OfflineSpeech.Session?>,
    private val offlineStopRequested: MutableState<Boolean>,
    private val speechRecognizer: MutableState<SpeechRecognizer?>,
    private val heard: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    /**
     * The receiver of the function type arrives as the first parameter, itemScope.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // animateItem exists only on LazyItemScope, which is why the scope is passed through.
        Row(
            modifier = itemScope.animateItem(Modifier.fillMaxWidth()),
            horizontalArrangement = Arrangement.spacedBy(Space.S2),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The avatar is always LISTENING here, whatever the listening flag holds.
            Blob(state = BlobState.LISTENING, avatar = ChatAvatar)
            Bubble(content = {
                AiEntryScreenBubbleContent(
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
}
