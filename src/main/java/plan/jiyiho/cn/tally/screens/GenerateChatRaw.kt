package plan.jiyiho.cn.tally.screens

import android.os.Handler

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.AiChatPrompts
import plan.jiyiho.cn.tally.ai.AiEngine
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ai.AiModelSpec

/*
 * One on-device chat pass: builds the prompt from the system text, the
 * history and the new text, and streams the reply into the session.
 * Insight mode uses a lower temperature than chat.
 */
internal suspend fun generateChatRaw(
    spec: AiModelSpec,
    system: String,
    history: List<Pair<String, String>>,
    text: String,
    sessionMode: AiMode,
    path: String,
    maxTokens: Int,
    loadingModel: MutableState<Boolean>,
    mainHandler: Handler,
    replyId: Long,
    chatRaw: MutableState<String>,
    headline: String,
): String? = AiEngine.generate(
    path,
    spec.contextTokens,
    AiChatPrompts.chatTurns(system, history, text, spec.hasThinkBlock),
    maxTokens,
    temperature = if (sessionMode == AiMode.INSIGHT) 0.35f else 0.85f,
    onStart = ShowChatLoadingAction(loadingModel),
    onEnd = HideChatLoadingAction(loadingModel),
    onPiece = ChatReplyAppender(mainHandler, sessionMode, replyId, chatRaw, headline),
)
