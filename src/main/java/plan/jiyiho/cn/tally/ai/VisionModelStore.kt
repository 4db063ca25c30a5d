/*
 * Manages the two GGUF files of the local vision model: checks what is already on disk, downloads
 * each file from an ordered list of mirrors, imports user-picked files and deletes them. All
 * progress goes through the single observable state, which moves from Absent through Downloading
 * or Importing and Verifying to Ready or Failed. Downloads and imports run on an IO coroutine
 * scope and write to a .part file first. That file is renamed to the final name only after its
 * size and SHA-256 match the spec. init must run before anything that touches the directory, and
 * download, import and delete return early while the state is busy.
 */
package plan.jiyiho.cn.tally.ai

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 视觉模型文件的安装 / 下载 / 导入 / 删除。
 *
 * 下载时按顺序尝试各个镜像链接，完成后按大小与 SHA-256 校验。
 */

private const val MB = 1024L * 1024L

private const val GB = MB * 1024L

object VisionModelStore {

    /** 本地视觉模型的规格。 */
    val spec: VisionModelSpec = VisionModelSpec(
        id = "qwen3-vl-2b-q4km",
        title = "Qwen3-VL 2B",
        model = VisionFileSpec(
            fileName = "Qwen3VL-2B-Instruct-Q4_K_M.gguf",
            sizeBytes = 1_107_409_952L,
            sha256 = "089d75c52f4b7ffc56ba998ffc50aae89fcafc755f9e7208aacca281dca6c2ae",
            urls = listOf(
                "https://modelscope.cn/models/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/master/Qwen3VL-2B-Instruct-Q4_K_M.gguf",
                "https://hf-mirror.com/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/main/Qwen3VL-2B-Instruct-Q4_K_M.gguf",
                "https://huggingface.co/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/main/Qwen3VL-2B-Instruct-Q4_K_M.gguf",
            ),
        ),
        mmproj = VisionFileSpec(
            fileName = "mmproj-Qwen3VL-2B-Instruct-Q8_0.gguf",
            sizeBytes = 445_053_216L,
            sha256 = "f9a68fabba69c3b81e153367b2c7521030b0fa8bb0de400c9599c8e6725f9c82",
            urls = listOf(
                "https://modelscope.cn/models/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/master/mmproj-Qwen3VL-2B-Instruct-Q8_0.gguf",
                "https://hf-mirror.com/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/main/mmproj-Qwen3VL-2B-Instruct-Q8_0.gguf",
                "https://huggingface.co/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/main/mmproj-Qwen3VL-2B-Instruct-Q8_0.gguf",
            ),
        ),
        contextTokens = 4096,
        minRamBytes = 2048L * MB,
        note = "总共约 1.4 GB，看图更准；内存 6 GB 以上的手机更稳",
    )

    /**
     * Copy and hash buffer of 128 KB; with progress reported per MB, that is one state update
     * roughly every 8 full reads.
     */
    private const val BUFFER = 128 * 1024

    /**
     * Compose-observable, so the UI recomposes on each transition, and only this object writes it;
     * it stays Absent until init scans the disk.
     */
    var state: VisionModelState by mutableStateOf(VisionModelState.Absent)
        private set

    /** 视觉模型两个文件都装齐才算 Ready。 */
    val ready: Boolean
        get() = state is VisionModelState.Ready

    /**
     * True while a download, import or hash check is running; download, importFrom, cancel and
     * delete use it as their guard.
     */
    val busy: Boolean
        get() = state is VisionModelState.Downloading ||
            state is VisionModelState.Verifying ||
            state is VisionModelState.Importing

    /**
     * SupervisorJob keeps one failed job from cancelling the scope, so later downloads or imports
     * can still launch; the IO dispatcher fits the blocking file and network reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * The connection of the current download attempt, kept so cancel can disconnect it from
     * another thread and break a blocking read.
     */
    private var active: HttpURLConnection? = null
    /**
     * Polled inside each copy loop and before each mirror; set by cancel and cleared when a new
     * download or import starts.
     */
    private var cancelled = false

    private var context: Context? = null

    /**
     * Only the first call takes effect: the application context is stored instead of the caller's,
     * and installed files are checked once at that point.
     */
    fun init(context: Context) {
        if (this.context != null) return
        this.context = context.applicationContext
        scanInstalled()
    }

    /**
     * Throws until init or download has set the context; creates the directory on each call if it
     * is missing.
     */
    private fun dir(): File {
        val ctx = context ?: error("VisionModelStore 未初始化")
        return File(ctx.filesDir, "vision-models").apply { mkdirs() }
    }

    private fun specOf(role: VisionFileRole): VisionFileSpec =
        if (role == VisionFileRole.MODEL) spec.model else spec.mmproj

    /**
     * Size-only check: neither the header nor the hash is read, so any file of the right length
     * counts as present.
     */
    fun hasFile(role: VisionFileRole): Boolean {
        val file = File(dir(), role.fileName)
        return file.exists() && file.length() == specOf(role).sizeBytes
    }

    /**
     * Deletes any file at a final name whose length or GGUF header disagrees with the spec, so a
     * leftover or foreign file does not count as installed, then sets Ready only if both files
     * remain.
     */
    private fun scanInstalled() {
        for (role in VisionFileRole.entries) {
            val file = File(dir(), role.fileName)
            if (file.exists() && !file.usable(specOf(role))) {
                runCatching { file.delete() }
            }
        }
        state = if (hasFile(VisionFileRole.MODEL) && hasFile(VisionFileRole.MMPROJ)) {
            VisionModelState.Ready(
                modelBytes = File(dir(), VisionFileRole.MODEL.fileName).length(),
                mmprojBytes = File(dir(), VisionFileRole.MMPROJ.fileName).length(),
            )
        } else {
            VisionModelState.Absent
        }
    }

    /**
     * Stricter than hasFile, since the first four bytes must also read GGUF.
     */
    private fun File.usable(spec: VisionFileSpec): Boolean =
        length() == spec.sizeBytes && isGguf()

    /**
     * Null unless the state is Ready; the header is re-read so that a file removed or replaced
     * after the scan yields null rather than a bad path.
     */
    fun modelPath(): String? {
        if (!ready) return null
        return File(dir(), VisionFileRole.MODEL.fileName).takeIf { it.exists() && it.isGguf() }?.absolutePath
    }

    fun mmprojPath(): String? {
        if (!ready) return null
        return File(dir(), VisionFileRole.MMPROJ.fileName).takeIf { it.exists() && it.isGguf() }?.absolutePath
    }

    /** RAM 检测与文本模型共用。 */
    fun totalRamBytes(context: Context): Long = AiModelStore.totalRamBytes(context)

    /** 下载视觉模型两个文件，逐个校验，镜像间顺延。 */
    fun download(context: Context) {
        if (busy) return
        this.context = context.applicationContext
        cancelled = false
        // Sets Downloading before launching, so busy is already true when this returns and an
        // immediate second call is ignored.
        setDownloading(0L, spec.sizeBytes)
        job = scope.launch { runDownload() }
    }

    /**
     * Only sets the flag and drops the connection; the running job notices at its next check,
     * throws CancellationException and moves the state to Absent.
     */
    fun cancel() {
        if (!busy) return
        cancelled = true
        runCatching { active?.disconnect() }
    }

    /**
     * Releases the engine before the files go, then removes every file in the directory, .part
     * leftovers included.
     */
    fun delete() {
        if (busy) return
        VisionEngine.release()
        runCatching { dir().listFiles()?.forEach { it.delete() } }
        state = VisionModelState.Absent
    }

    /**
     * Does nothing if no context has been stored yet or while busy; the state stays unchanged
     * until runImport reaches Importing.
     */
    fun importFrom(uri: Uri, role: VisionFileRole) {
        if (busy) return
        val ctx = context ?: return
        cancelled = false
        job = scope.launch { runImport(ctx, uri, role) }
    }

    private suspend fun runDownload() {
        try {
            val totalSize = spec.sizeBytes
            // Requires the full size plus 256 MB (268,435,456 bytes) of headroom.
            val needed = totalSize + 256L * MB
            val free = dir().usableSpace
            // A usableSpace of 0 falls outside 1 until needed and skips the check, so only a
            // positive value below needed fails here.
            if (free in 1 until needed) {
                state = VisionModelState.Failed("手机存储空间不够，至少还要 ${AiModelStore.formatSize(needed)}")
                return
            }
            // Bytes of finished files, used as the progress base: once the model file is done it
            // grows by 1,107,409,952, and the next file's progress starts from there.
            var downloadedSoFar = 0L
            for (role in VisionFileRole.entries) {
                val fileSpec = specOf(role)
                val target = File(dir(), role.fileName)
                val temp = File(dir(), role.fileName + ".part")
                // Any earlier copy at the final name is removed first, so a failed download leaves
                // no stale file for hasFile to accept.
                target.delete()
                var ok = false
                for (url in fileSpec.urls) {
                    // Checked before each mirror, so a cancel between attempts stops without
                    // opening a new connection.
                    if (cancelled) throw CancellationException("用户取消")
                    temp.delete()
                    try {
                        val got = fetch(url, temp, base = downloadedSoFar, total = totalSize)
                        // A body whose length differs from the spec is discarded and the next
                        // mirror is tried.
                        if (got == fileSpec.sizeBytes) ok = true else temp.delete()
                    } catch (cause: CancellationException) {
                        // A user cancel must escape the mirror loop rather than count as one
                        // failed mirror.
                        throw cause
                    } catch (cause: Exception) {
                        temp.delete()
                    } finally {
                        // Each attempt's connection is closed before the next mirror opens its
                        // own.
                        runCatching { active?.disconnect() }
                        active = null
                    }
                    if (ok) break
                }
                if (!ok) {
                    temp.delete()
                    state = VisionModelState.Failed(
                        if (role == VisionFileRole.MODEL) "主模型下载失败，换一个网络或稍后再试"
                        else "视觉投影下载失败，换一个网络或稍后再试",
                    )
                    return
                }
                // The hash is computed only after a full-length body. A mismatch fails the whole
                // download rather than trying other mirrors.
                state = VisionModelState.Verifying(fileSpec.fileName)
                if (!sha256(temp).equals(fileSpec.sha256, ignoreCase = true)) {
                    temp.delete()
                    state = VisionModelState.Failed("模型校验不通过，文件已删除，请重新下载")
                    return
                }
                // Renamed only after the hash matches, so the final name is reached only by a
                // checked file.
                if (!temp.renameTo(target)) {
                    temp.delete()
                    state = VisionModelState.Failed("无法保存模型文件，请检查存储空间")
                    return
                }
                downloadedSoFar += fileSpec.sizeBytes
            }
            state = VisionModelState.Ready(
                modelBytes = File(dir(), VisionFileRole.MODEL.fileName).length(),
                mmprojBytes = File(dir(), VisionFileRole.MMPROJ.fileName).length(),
            )
        } catch (cause: CancellationException) {
            // A cancel ends in Absent rather than Failed, and every .part file in the directory is
            // removed.
            deletePartFiles()
            state = VisionModelState.Absent
        } catch (cause: Exception) {
            deletePartFiles()
            state = VisionModelState.Failed("下载中断：${cause.message ?: "网络不可用"}")
        } finally {
            runCatching { active?.disconnect() }
            active = null
        }
    }

    private fun deletePartFiles() {
        runCatching { dir().listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() } }
    }

    private fun fetch(url: String, temp: File, base: Long, total: Long): Long {
        // Bounds the connect at 15 s and each read wait at 30 s, and follows redirects.
        val connection = (URL(plan.jiyiho.cn.tally.core.ServerBase.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Tally-Android")
        }
        connection.connect()
        active = connection
        // Non-2xx responses throw, which runDownload treats as a failed mirror.
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("HTTP ${connection.responseCode}")
        }
        var written = 0L
        var reported = 0L
        connection.inputStream.use { input ->
            temp.outputStream().use { output ->
                val buffer = ByteArray(BUFFER)
                while (true) {
                    if (cancelled) throw CancellationException("用户取消")
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    written += read
                    // Progress is published about once per MB written, e.g. at 1 MB and then 2 MB,
                    // to limit state writes; each write replaces the state object.
                    if (written - reported >= MB) {
                        reported = written
                        setDownloading(base + written, total)
                    }
                }
                output.flush()
                // Forces the bytes to disk before the caller hashes and renames the file.
                output.fd.sync()
            }
        }
        // A final report, so the last partial megabyte is reflected.
        setDownloading(base + written, total)
        return written
    }

    private fun setDownloading(downloaded: Long, total: Long) {
        state = VisionModelState.Downloading(downloaded, total)
    }

    private suspend fun runImport(ctx: Context, uri: Uri, role: VisionFileRole) {
        val fileSpec = specOf(role)
        val target = File(dir(), role.fileName)
        val temp = File(dir(), role.fileName + ".part")
        // Size reported by the content provider, or 0 when it gives none or the query throws. A 0
        // skips the early check, and the size is checked after copying instead.
        val declaredSize = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            } ?: 0L
        }.getOrDefault(0L)
        if (declaredSize > 0 && declaredSize != fileSpec.sizeBytes) {
            state = VisionModelState.Failed("这个文件不是 Qwen3-VL 2B 的对应文件，请重新选择官方文件")
            return
        }
        try {
            temp.delete()
            state = VisionModelState.Importing(role, 0L, fileSpec.sizeBytes)
            var copied = 0L
            var lastReport = 0L
            val header = ByteArray(4)
            val opened = ctx.contentResolver.openInputStream(uri) ?: throw IllegalStateException("这个文件读不出来")
            opened.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER)
                    while (true) {
                        if (cancelled) throw CancellationException("用户取消")
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Captures the magic bytes from the first chunk only.
                        if (copied == 0L && read >= 4) System.arraycopy(buffer, 0, header, 0, 4)
                        output.write(buffer, 0, read)
                        copied += read
                        if (copied - lastReport >= MB) {
                            lastReport = copied
                            state = VisionModelState.Importing(role, copied, fileSpec.sizeBytes)
                        }
                    }
                    output.flush()
                    output.fd.sync()
                }
            }
            // Checks run from cheapest to costliest: header, then length, then the full SHA-256.
            if (String(header) != "GGUF") {
                temp.delete()
                state = VisionModelState.Failed("这不是 GGUF 格式的模型文件")
                return
            }
            if (copied != fileSpec.sizeBytes) {
                temp.delete()
                state = VisionModelState.Failed("文件大小对不上，请重新选择官方文件")
                return
            }
            state = VisionModelState.Verifying(fileSpec.fileName)
            if (!sha256(temp).equals(fileSpec.sha256, ignoreCase = true)) {
                temp.delete()
                state = VisionModelState.Failed("这个文件不是 Qwen3-VL 2B 的对应文件，请重新选择官方文件")
                return
            }
            // The old file is removed only after the new one passes every check, so a failed
            // import keeps any earlier installed copy.
            target.delete()
            if (!temp.renameTo(target)) {
                temp.delete()
                state = VisionModelState.Failed("无法保存模型文件，请检查存储空间")
                return
            }
            // Importing one role yields Ready only if the other file is already on disk. Otherwise
            // the state returns to Absent while this file stays installed.
            state = if (hasFile(VisionFileRole.MODEL) && hasFile(VisionFileRole.MMPROJ)) {
                VisionModelState.Ready(
                    modelBytes = File(dir(), VisionFileRole.MODEL.fileName).length(),
                    mmprojBytes = File(dir(), VisionFileRole.MMPROJ.fileName).length(),
                )
            } else {
                VisionModelState.Absent
            }
        } catch (cause: CancellationException) {
            temp.delete()
            state = VisionModelState.Absent
        } catch (cause: Exception) {
            temp.delete()
            state = VisionModelState.Failed("导入失败：${cause.message ?: "文件不可用"}")
        }
    }

    /**
     * Any read error counts as not GGUF, and so does a read that returns fewer than 4 bytes.
     */
    private fun File.isGguf(): Boolean = runCatching {
        inputStream().use { input ->
            val header = ByteArray(4)
            input.read(header) == 4 && String(header) == "GGUF"
        }
    }.getOrDefault(false)

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase two-digit hex per byte, 64 characters in total; callers compare it
        // case-insensitively.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
