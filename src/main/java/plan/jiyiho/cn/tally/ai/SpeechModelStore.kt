/*
 * Manages one offline speech model zip for the whole process: it detects an existing file,
 * downloads it from a list of sources in order, verifies it, and exposes each step as
 * Compose-observable state. init must run before dir() or any path helper, because the files
 * directory comes from the stored application context. A download runs on an IO coroutine:
 * runDownload checks free space, tries each URL through fetch into a ".part" file, hashes it with
 * sha256, then renames it onto the final name. cancel sets a shared flag that both loops poll, and
 * disconnects the connection being read.
 */
package plan.jiyiho.cn.tally.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SpeechModelStore {

    val spec = SpeechModelSpec(
        id = "vosk-small-cn-0.22",
        title = "中文语音模型",
        fileName = "vosk-model-small-cn-0.22.zip",
        sizeBytes = 43898754L,
        sha256 = "3af8b0e7e0f835ae9d414ce5df580237a3cfb08d586c9fbbb0f7ff29ad5b14ba",
        urls = listOf(
            "https://mirror.example/Tally/vosk-model-small-cn-0.22.zip",
            "https://alphacephei.com/vosk/models/vosk-model-small-cn-0.22.zip",
        ),
    )

    /**
     * Read buffer size for both downloading and hashing: 128 KiB.
     */
    private const val BUFFER = 128 * 1024

    // ===== 状态（Compose 直接观察）=====
    private val stateHolder: MutableState<SpeechModelState> = mutableStateOf<SpeechModelState>(SpeechModelState.Absent)
    /**
     * Reading through the MutableState makes composables that use state, ready or busy recompose
     * on every transition.
     */
    val state: SpeechModelState get() = stateHolder.value
    val ready: Boolean get() = state is SpeechModelState.Ready
    /**
     * download, cancel and delete all check this flag, so only one job runs and files are not
     * removed while a job is running.
     */
    val busy: Boolean get() = state is SpeechModelState.Downloading || state is SpeechModelState.Verifying

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Set by cancel and reset at each download start. It is polled before each URL and before each
     * read.
     */
    private var cancelled = false
    /**
     * Holds the connection being read, so cancel can disconnect it from outside the coroutine.
     */
    private var active: HttpURLConnection? = null

    private var context: Context? = null

    fun init(context: Context) {
        // Only the first call stores the context and scans the directory; later calls do nothing.
        if (this.context != null) return
        this.context = context.applicationContext
        scan()
    }

    /**
     * error() throws when no context has been stored yet. The directory is created on every call.
     */
    fun dir(): File =
        File(context?.filesDir ?: error("SpeechModelStore 未初始化"), "offline-speech").also { it.mkdirs() }

    fun zipFile(): File = File(dir(), spec.fileName)

    private fun scan() {
        val f = zipFile()
        // Presence is judged only by exact byte length, not by hash. A file of any other size is
        // deleted and the state becomes Absent.
        stateHolder.value = if (f.isFile && f.length() == spec.sizeBytes) SpeechModelState.Ready
        else {
            runCatching { if (f.exists() && f.length() != spec.sizeBytes) f.delete() }
            SpeechModelState.Absent
        }
    }

    fun download(context: Context) {
        if (busy) return
        this.context = context.applicationContext
        cancelled = false
        job = scope.launch { runDownload() }
    }

    fun cancel() {
        if (!busy) return
        cancelled = true
        disconnectActive()
    }

    fun delete() {
        if (busy) return
        // 删除模型 zip 和可能残留的 .part，并让 OfflineSpeech 忘记该目录。
        val root = dir()
        runCatching { zipFile().delete() }
        runCatching { root.listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() } }
        OfflineSpeech.forgetModel(root)
        stateHolder.value = SpeechModelState.Absent
    }

    // ===== 下载本体（多源 fallback）=====

    private suspend fun runDownload() {
        val target = zipFile()
        val part = File(dir(), spec.fileName + ".part")
        try {
            // 需要模型大小 + 64MB 余量；可用空间读不到（0）时不拦截。
            val need = spec.sizeBytes + 64L * 1024 * 1024
            val free = dir().usableSpace
            if (free > 0 && free < need) {
                stateHolder.value = SpeechModelState.Failed(
                    "手机存储空间不够，至少还要 ${AiModelStore.formatSize(need)}",
                )
                return
            }
            // Removes any old zip so that a failed run cannot leave a stale file for scan to
            // report as Ready.
            target.delete()
            stateHolder.value = SpeechModelState.Downloading(0, spec.sizeBytes)

            var lastError: String? = null
            var done = false
            for (url in spec.urls) {
                // CancellationException is rethrown past the per-URL catch, so it reaches the
                // outer handler instead of moving on to the next source.
                if (cancelled) throw CancellationException("用户取消")
                part.delete()
                try {
                    val written = fetch(url, part, spec) { cur, total ->
                        stateHolder.value = SpeechModelState.Downloading(cur, total)
                    }
                    // A source succeeds only when the written count equals the spec size exactly.
                    // A shorter or longer result moves on to the next URL.
                    if (written == spec.sizeBytes) {
                        done = true
                        break
                    }
                    lastError = "下载不完整（${AiModelStore.formatSize(written)} / ${AiModelStore.formatSize(spec.sizeBytes)}），请重试"
                    part.delete()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other error is recorded and the loop tries the next URL, so lastError
                    // keeps only the last source's reason.
                    lastError = e.message ?: "网络不可用"
                    part.delete()
                } finally {
                    disconnectActive()
                    active = null
                }
            }
            if (!done) {
                part.delete()
                stateHolder.value = SpeechModelState.Failed("下载失败：${lastError ?: "网络不可用"}")
                return
            }

            stateHolder.value = SpeechModelState.Verifying
            // sha256 returns lowercase hex, so the comparison ignores case.
            if (!sha256(part).equals(spec.sha256, ignoreCase = true)) {
                part.delete()
                stateHolder.value = SpeechModelState.Failed("模型校验不通过，文件已删除，请重新下载")
                return
            }
            // The rename happens only after the hash matches, so the final name never holds
            // unverified bytes.
            if (!part.renameTo(target)) {
                part.delete()
                stateHolder.value = SpeechModelState.Failed("无法保存模型文件，请检查存储空间")
                return
            }
            stateHolder.value = SpeechModelState.Ready
        } catch (e: CancellationException) {
            part.delete()
            stateHolder.value = SpeechModelState.Absent
        } catch (e: Exception) {
            part.delete()
            stateHolder.value = SpeechModelState.Failed("下载中断：${e.message ?: "网络不可用"}")
        } finally {
            disconnectActive()
            active = null
        }
    }

    /** 下载到 part，返回已写字节。HTTP/IO 异常抛出供外层换源。 */
    internal fun fetch(url: String, part: File, spec: SpeechModelSpec, onProgress: (Long, Long) -> Unit): Long {
        val conn = (URL(plan.jiyiho.cn.tally.core.ServerBase.url(url)).openConnection() as HttpURLConnection).apply {
            // Connecting may take up to 15 s, and each read may wait up to 30 s.
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Tally-Android")
        }
        conn.connect()
        active = conn
        val code = conn.responseCode
        // Any non-2xx status throws, and runDownload treats that as a failed source.
        if (code !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
        var written = 0L
        // When the server sends no length, progress is measured against the spec size.
        val totalForProgress = conn.contentLengthLong.takeIf { it > 0 } ?: spec.sizeBytes

        conn.inputStream.use { input ->
            FileOutputStream(part).use { out ->
                val buf = ByteArray(BUFFER)
                var reported = written
                while (true) {
                    if (cancelled) throw CancellationException("用户取消")
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    written += n
                    // Reports progress only after at least 512 KiB more has been written. The call
                    // after the loop reports the final count.
                    if (written - reported >= 512 * 1024) {
                        reported = written
                        onProgress(written, totalForProgress)
                    }
                }
                // 关流前 flush+fsync，避免数据还在 OS 缓存就报完成。
                out.flush()
                out.fd.sync()
            }
        }
        onProgress(written, totalForProgress)
        return written
    }

    internal fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(BUFFER)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters in total.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun disconnectActive() {
        // Does nothing when no connection is active. Errors from disconnect are ignored.
        runCatching { active?.disconnect() }
    }
}
