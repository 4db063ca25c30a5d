/*
 * Runs one image question at a time against a vision model. ask reads both file paths from
 * VisionModelStore, reopens the native handle when that path pair differs from the loaded one,
 * asks the question, and frees the handle in finally. release frees the handle from outside unless
 * a query is running.
 */
package plan.jiyiho.cn.tally.ai

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 看图推理引擎 —— 持有一个视觉模型句柄，调用经互斥锁串行执行。
 * 模型或投影文件变化时重新加载；每次推理结束后释放句柄。
 */
object VisionEngine {

    /** 推理进行中时为 true，此时 release 不释放句柄 */
    @Volatile private var busy: Boolean = false

    private val mutex = Mutex()
    private var handle = 0L
    private var loadedKey: String? = null

    /**
     * @param imagePath 本地图片路径
     * @param maxTokens 生成的最大 token 数
     */
    suspend fun ask(imagePath: String, prompt: String, maxTokens: Int): String = mutex.withLock {
        val model = VisionModelStore.modelPath()
            ?: error("看图模型还没准备好")
        val mmproj = VisionModelStore.mmprojPath()
            ?: error("看图模型还没准备好")
        // Because the key joins both paths, changing either file forces a reload.
        val key = "$model|$mmproj"
        busy = true
        try {
            if (handle == 0L || loadedKey != key) {
                // A failed free is swallowed so that a new handle can still be opened.
                if (handle != 0L) runCatching { LlamaBridge.freeVision(handle) }
                // Cleared before opening so that a failed open leaves no stale key behind.
                handle = 0L; loadedKey = null
                handle = LlamaBridge.openVision(
                    textPath = model,
                    mmprojPath = mmproj,
                    contextTokens = VisionModelStore.spec.contextTokens,
                    threads = LlamaBridge.defaultThreads(),
                )
                loadedKey = key
            }
            LlamaBridge.askImage(handle, imagePath, prompt, maxTokens)
        } finally {
            busy = false
            releaseLocked()   // 出错或取消也会走 finally，句柄照样释放
        }
    }

    fun release() {
        if (busy) return   // 推理中不释放
        releaseLocked()
    }

    private fun releaseLocked() {
        if (handle != 0L) runCatching { LlamaBridge.freeVision(handle) }
        handle = 0L; loadedKey = null
    }
}
