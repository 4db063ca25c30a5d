/*
 * Connects Kotlin to the tally_ai native inference library. The library is loaded once, and the
 * load result is cached. open and openVision first check the device ABI and the library, then
 * return a handle. That handle is passed to generate, generateRows, describe, cancel and free, or
 * for vision models to askImage and freeVision. Streaming progress goes through one volatile
 * listener field per kind. generate and generateRows set the field before the native call and
 * clear it afterwards, and native code reports back through onNativeToken and onNativeRowDone.
 * Only one listener of each kind is held at a time.
 */
package plan.jiyiho.cn.tally.ai

import android.content.Context
import android.os.Build

/**
 * LlamaBridge —— Kotlin 侧对接本地推理原生库（tally_ai）的桥。
 *
 * 原生库在首次使用时通过 [System.loadLibrary] 加载；设备不支持或加载失败时，
 * [open] 等方法抛出带中文消息的 [IllegalStateException]。
 */
object LlamaBridge {

    /**
     * Set only by the first init call. Later calls keep the stored application context.
     */
    private var appContext: Context? = null
    fun init(context: Context) {
        // Stores the application context, not the context that was passed in.
        if (appContext == null) appContext = context.applicationContext
    }

    /** 不可用原因（中文消息）；可用时为 null。只看设备 ABI，不加载原生库。 */
    val unsupportedReason: String?
        get() {
            // This array is empty on 32-bit-only devices, so the contains check fails and the
            // first message is returned.
            val abis = Build.SUPPORTED_64_BIT_ABIS
            return when {
                !abis.contains("arm64-v8a") ->
                    "这台设备是 32 位系统，无法运行本地模型"
                // x86 设备上以转译方式运行 arm64 原生库时也不支持
                isTranslatedArm() ->
                    "当前是 x86 模拟器，无法执行 arm64 推理库，本地模型只在真机上可用"
                else -> null
            }
        }

    val supported: Boolean get() = unsupportedReason == null

    // 首选 ABI 是 x86，但应用的原生库目录是 arm64，即为转译运行。
    private fun isTranslatedArm(): Boolean {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI.
        val isX86 = Build.SUPPORTED_ABIS.firstOrNull()?.startsWith("x86") == true
        if (!isX86) return false
        // Without an earlier init, this check returns false, so an x86 emulator would be reported
        // as supported.
        val ctx = appContext ?: return false
        val dir = ctx.applicationInfo?.nativeLibraryDir ?: return false
        // The directory accepts either "arm64" or "arm64-v8a" as its final path segment.
        return dir.endsWith("/arm64") || dir.endsWith("/arm64-v8a")
    }

    /** 推荐线程数：核数减一，限制在 3 到 6 之间。 */
    fun defaultThreads(): Int = Runtime.getRuntime().availableProcessors().let { (it - 1).coerceIn(3, 6) }

    /**
     * null means loading has not been tried yet. After the first try, true or false is cached, so
     * a failed load is not retried.
     */
    private var libReady: Boolean? = null
    private fun ensureLib(): Boolean = libReady ?: run {
        // Catching Throwable also covers UnsatisfiedLinkError, which loadLibrary throws when the
        // library is missing.
        libReady = try {
            System.loadLibrary("tally_ai")
            true
        } catch (_: Throwable) {
            false
        }
        libReady!!
    }

    /** 载入模型，返回句柄；设备不支持或原生库缺失时抛出异常。 */
    fun open(path: String, contextTokens: Int, threads: Int): Long {
        // 先挡掉不支持的设备，再加载原生库。
        unsupportedReason?.let { throw IllegalStateException(it) }
        // Support is checked before loading, so unsupported devices never attempt the native load.
        if (!ensureLib()) throw IllegalStateException("本地推理组件没有加载成功，请重新安装应用")
        return nativeLoad(path, contextTokens, threads)
    }

    /** 推理生成文本；[onToken] 逐片回调生成的内容。 */
    fun generate(
        handle: Long,
        prompt: String,
        maxTokens: Int,
        grammar: String? = null,
        temperature: Float = 0.7f,
        onToken: ((String) -> Unit)? = null,
    ): String {
        if (!ensureLib()) throw IllegalStateException("本地推理组件没有加载成功，请重新安装应用")
        // The listener is set before the native call so that pieces streamed during generation
        // reach it. The finally block clears it, even if an exception is thrown.
        tokenListener = onToken
        try {
            return nativeGenerate(handle, prompt, maxTokens, grammar, temperature)
        } finally {
            tokenListener = null
        }
    }

    @Volatile private var tokenListener: ((String) -> Unit)? = null

    /** 原生侧回调：把生成的片段转给当前监听器。 */
    @JvmStatic @Suppress("unused")
    private fun onNativeToken(piece: String) {
        // Called by name from native code, not from Kotlin. Pieces that arrive while no listener
        // is set are dropped.
        tokenListener?.invoke(piece)
    }

    /** 同一前缀配多个后缀批量生成；[onRow] 在每完成一行时回调（done, total）。 */
    fun generateRows(
        handle: Long,
        prefix: String,
        suffixes: Array<String>,
        grammars: Array<String>,
        maxTokens: Int,
        onRow: ((done: Int, total: Int) -> Unit)? = null,
    ): Array<String> {
        if (!ensureLib()) throw IllegalStateException("本地推理组件没有加载成功，请重新安装应用")
        // Uses the same set-then-clear pattern as generate, but for per-row progress.
        rowListener = onRow
        try {
            return nativeGenerateRows(handle, prefix, suffixes, grammars, maxTokens)
        } finally {
            rowListener = null
        }
    }
    @Volatile private var rowListener: ((Int, Int) -> Unit)? = null
    @JvmStatic @Suppress("unused")
    private fun onNativeRowDone(done: Int, total: Int) {
        // done and total are passed through unchanged from native code.
        rowListener?.invoke(done, total)
    }

    /** 中止该句柄上进行中的推理。 */
    fun cancel(handle: Long) = nativeCancel(handle)

    /** 释放句柄。 */
    fun free(handle: Long) = nativeFree(handle)

    /**
     * Returns the native library's own description of the model behind this handle.
     */
    fun describe(handle: Long): String = nativeModelDesc(handle)

    // ---- 视觉模型 ----

    /** 载入视觉模型（文本模型 + mmproj），返回句柄；设备不支持或原生库缺失时抛出异常。 */
    fun openVision(textPath: String, mmprojPath: String, contextTokens: Int, threads: Int): Long {
        // Uses the same order as open: the device check, then the library load, then the native
        // load.
        unsupportedReason?.let { throw IllegalStateException(it) }
        if (!ensureLib()) throw IllegalStateException("本地推理组件没有加载成功，请重新安装应用")
        return nativeVisionLoad(textPath, mmprojPath, contextTokens, threads)
    }

    /** 对图片提问，返回模型输出。 */
    fun askImage(handle: Long, imagePath: String, prompt: String, maxTokens: Int): String {
        // Only checks that the library loaded. The device check happens once, when the handle is
        // opened.
        if (!ensureLib()) throw IllegalStateException("本地推理组件没有加载成功，请重新安装应用")
        return nativeVisionAsk(handle, imagePath, prompt, maxTokens)
    }

    /** 释放视觉模型句柄。 */
    fun freeVision(handle: Long) = nativeVisionFree(handle)

    // 原生方法
    private external fun nativeLoad(path: String, contextTokens: Int, threads: Int): Long
    /**
     * These external declarations are bound to the tally_ai library once System.loadLibrary
     * succeeds.
     */
    private external fun nativeGenerate(
        handle: Long, prompt: String, maxTokens: Int, grammar: String?, temperature: Float,
    ): String
    private external fun nativeGenerateRows(
        handle: Long, prefix: String, suffixes: Array<String>, grammars: Array<String>, maxTokens: Int,
    ): Array<String>
    private external fun nativeCancel(handle: Long)
    private external fun nativeFree(handle: Long)
    private external fun nativeModelDesc(handle: Long): String

    // 视觉
    private external fun nativeVisionLoad(textPath: String, mmprojPath: String, contextTokens: Int, threads: Int): Long
    private external fun nativeVisionAsk(handle: Long, imagePath: String, prompt: String, maxTokens: Int): String
    private external fun nativeVisionFree(handle: Long)
}
