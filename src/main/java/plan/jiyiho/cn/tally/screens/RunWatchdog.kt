package plan.jiyiho.cn.tally.screens

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

import plan.jiyiho.cn.tally.ai.AiEngine

/*
 * After 90 seconds, flags the generation as stalled and cancels the engine.
 */
internal suspend fun runWatchdog(stalled: AtomicBoolean) {
    delay(90_000)
    // The flag is set before cancelling, so readers after the cancel see the timeout.
    stalled.set(true)
    AiEngine.cancel()
}
