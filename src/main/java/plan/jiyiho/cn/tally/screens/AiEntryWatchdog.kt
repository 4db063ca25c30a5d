package plan.jiyiho.cn.tally.screens

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

import plan.jiyiho.cn.tally.ai.AiEngine

/** After two minutes, marks the generation as stalled and cancels the engine. */
internal suspend fun aiEntryWatchdog(stalled: AtomicBoolean) {
    // The flag is set before cancelling, so anything reacting to the cancellation already sees it.
    delay(120_000)
    stalled.set(true)
    AiEngine.cancel()
}
