package plan.jiyiho.cn.tally.screens

import android.os.Handler

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.AiEngine
import plan.jiyiho.cn.tally.ai.AiEntryPlan
import plan.jiyiho.cn.tally.ai.AiModelSpec
import plan.jiyiho.cn.tally.ai.AiPrompts

/*
 * One on-device inference pass for an entry: builds the prompt from the
 * plan's system text and the user's text, generates up to 72 tokens with
 * the plan's grammar and streams the pieces into partialRaw.
 */
internal suspend fun generateRaw(
    path: String,
    spec: AiModelSpec,
    plan: AiEntryPlan,
    userText: String,
    loadingModel: MutableState<Boolean>,
    mainHandler: Handler,
    partialRaw: MutableState<String>,
): String? = AiEngine.generate(
    path,
    spec.contextTokens,
    AiPrompts.chat(plan.system, userText, spec.hasThinkBlock),
    maxTokens = 72,
    grammar = plan.grammar,
    onStart = ShowLoadingAction(loadingModel),
    onEnd = HideLoadingAction(loadingModel),
    onPiece = PartialRawAppender(mainHandler, partialRaw),
)
