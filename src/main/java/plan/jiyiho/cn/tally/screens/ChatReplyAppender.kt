package plan.jiyiho.cn.tally.screens

import android.os.Handler

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.AiChatPrompts
import plan.jiyiho.cn.tally.ai.AiMode

/*
 * Piece callback for generateChatRaw: on the main thread, appends each
 * piece to chatRaw, cleans the reply (insight mode also strips repeated
 * totals) and, when something is left, pushes it with the headline into
 * the session.
 */
internal class ChatReplyAppender(
    private val mainHandler: Handler,
    private val sessionMode: AiMode,
    private val replyId: Long,
    private val chatRaw: MutableState<String>,
    private val headline: String,
) : (String) -> Unit {
    override fun invoke(piece: String) {
        mainHandler.post {
            chatRaw.value += piece
            // The whole text so far is cleaned on every piece, so the session gets the full reply,
            // not a delta.
            val cleaned = AiChatPrompts.cleanReply(chatRaw.value)
            val display =
                if (sessionMode == AiMode.INSIGHT) AiChatPrompts.withoutRepeatedTotals(cleaned) else cleaned
            // An empty result leaves the reply already pushed to the session unchanged.
            if (display.isNotEmpty()) {
                AiEntrySession.updateReply(
                    sessionMode,
                    replyId,
                    generateChatWithHeadline(headline, display),
                )
            }
        }
    }
}

/** 回复前面带上标题行；没有标题时原样。 */
internal fun generateChatWithHeadline(headline: String, reply: String): String =
    if (headline.isBlank()) reply else "$headline\n$reply"
