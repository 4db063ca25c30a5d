/*
 * Keeps one native model handle open and runs text generation on it through LlamaBridge. Each
 * generate, prewarm and generateRows call holds one mutex, loads or reuses the model via
 * ensureLoaded, then re-arms an idle timer in finally, so calls run one at a time. A model is
 * reused only while both path and context size match; otherwise it is freed and reopened. After
 * five idle minutes the timer frees it under the same mutex.
 */
package plan.jiyiho.cn.tally.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AiEngine {
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var handle: Long = 0L
    private var loadedPath: String? = null
    private var loadedContextTokens: Int = 0
    private var idleJob: Job? = null

    suspend fun generate(
        modelPath: String,
        contextTokens: Int,
        prompt: String,
        maxTokens: Int,
        grammar: String? = null,
        temperature: Float = 0.7f,
        onStart: () -> Unit = {},
        onEnd: () -> Unit = {},
        onPiece: ((String) -> Unit)? = null
    ): String = mutex.withLock {
        try {
            // onStart fires only when a load is needed; onEnd fires once the model is ready,
            // before any tokens are produced.
            ensureLoaded(modelPath, contextTokens, onStart)
            onEnd()
            LlamaBridge.generate(handle, prompt, maxTokens, grammar, temperature, onPiece)
        } finally {
            scheduleIdleRelease()
        }
    }

    suspend fun prewarm(
        path: String,
        contextTokens: Int,
        onLoading: () -> Unit = {}
    ) = mutex.withLock {
        try {
            // Load failures are swallowed, so prewarm never throws, and the idle timer is still
            // armed.
            ensureLoaded(path, contextTokens, onLoading)
        } catch (_: Exception) {
        } finally {
            scheduleIdleRelease()
        }
    }

    suspend fun generateRows(
        modelPath: String,
        contextTokens: Int,
        prefix: String,
        suffixes: Array<String>,
        grammars: Array<String>,
        maxTokens: Int,
        onLoading: () -> Unit = {},
        onStart: () -> Unit = {},
        onRow: ((Int, Int) -> Unit)? = null
    ): Array<String> = mutex.withLock {
        try {
            ensureLoaded(modelPath, contextTokens, onLoading)
            onStart()
            LlamaBridge.generateRows(handle, prefix, suffixes, grammars, maxTokens, onRow)
        } finally {
            scheduleIdleRelease()
        }
    }

    private fun ensureLoaded(path: String, contextTokens: Int, onLoading: () -> Unit) {
        idleJob?.cancel()
        if (handle != 0L && loadedPath == path && loadedContextTokens == contextTokens) {
            return
        }
        if (handle != 0L) LlamaBridge.free(handle)
        // Cleared before open, so if open throws, the next call sees no model and retries the
        // load.
        handle = 0L
        loadedPath = null
        onLoading()
        handle = LlamaBridge.open(path, contextTokens, LlamaBridge.defaultThreads())
        loadedPath = path
        loadedContextTokens = contextTokens
    }

    /**
     * Not guarded by the mutex, so it can reach a generation that is still holding the lock.
     */
    fun cancel() {
        if (handle != 0L) {
            LlamaBridge.cancel(handle)
        }
    }

    fun release() {
        idleJob?.cancel()
        if (handle != 0L) LlamaBridge.free(handle)
        handle = 0L
        loadedPath = null
        loadedContextTokens = 0
    }

    // Frees the loaded model after five minutes without use.
    private fun scheduleIdleRelease() {
        // Cancelling the earlier timer makes the five minutes count from the latest call.
        idleJob?.cancel()
        idleJob = scope.launch {
            delay(5 * 60 * 1000L)
            mutex.withLock { release() }
        }
    }
}
