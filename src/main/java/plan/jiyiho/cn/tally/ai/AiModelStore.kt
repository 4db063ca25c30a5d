/*
 * Keeps an on-device GGUF model file under filesDir/ai-models: downloads it from a spec's mirror
 * list, imports it from a content Uri, checks it and deletes it. Download and import both stream
 * into a ".part" file on an IO coroutine and publish progress through the observable state. The
 * part is renamed to its final name only after its checks pass; then installed.json is written and
 * other catalogue models' files are deleted. init must run first so dir() has a context, and
 * scanInstalled rebuilds Ready or Absent from installed.json.
 */
package plan.jiyiho.cn.tally.ai

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * 本地大模型“下载仓”：下载、导入、校验与删除。
 *
 * 状态：[busy] 期间禁止并发下载；下载只认“字节数 == sizeBytes + sha256 命中”两道闸，缺一即拒
 * 绝落盘。
 */
object AiModelStore {

    /**
     * Metadata file for the installed model; writeMeta writes it and scanInstalled reads it back.
     */
    private const val META = "installed.json"
    /**
     * Copy and hash buffer of 131072 bytes, shared by fetch, the import loop and sha256.
     */
    private const val BUFFER = 128 * 1024

    /**
     * SupervisorJob keeps one failed job from cancelling the scope, and Dispatchers.IO suits the
     * blocking file and socket reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Set by cancel and reset when a download or import starts; the copy loops check it before
     * every buffer read, and runDownload checks it before each mirror.
     */
    private var cancelled = false
    /**
     * Stored by fetch after connect so cancel can disconnect it, which makes a blocked read throw.
     */
    private var active: HttpURLConnection? = null
    private var context: Context? = null

    /**
     * Compose snapshot state, so UI that reads it recomposes on each change; only this object
     * assigns it.
     */
    var state: AiModelState by mutableStateOf(AiModelState.Absent)
        private set

    /**
     * Failed, Ready and Absent count as idle, so a new download, import or delete is allowed from
     * any of them.
     */
    val busy: Boolean
        get() = state is AiModelState.Downloading ||
            state is AiModelState.Verifying ||
            state is AiModelState.Importing

    val readyModel: InstalledModel? get() = (state as? AiModelState.Ready)?.model

    /** 当前可用模型对应的上架清单；清单里找不到时退回标准模型。 */
    val readySpec: AiModelSpec?
        get() {
            val m = readyModel ?: return null
            return AiModels.byId(m.specId) ?: AiModels.standard
        }

    fun init(context: Context) {
        // Repeated calls are ignored; the application context is kept so no Activity is held.
        if (this.context != null) return
        this.context = context.applicationContext
        scanInstalled()
    }

    private fun dir(): File {
        val base = context?.filesDir
            ?: error("AiModelStore 未初始化")
        // mkdirs runs on every call, so the directory exists again after anything removes it.
        return File(base, "ai-models").also { it.mkdirs() }
    }

    private fun metaFile(): File = File(dir(), META)

    private fun scanInstalled() {
        // A missing or malformed metadata file returns early and leaves state unchanged.
        val meta = runCatching {
            if (!metaFile().exists()) return@runCatching null
            JSONObject(metaFile().readText())
        }.getOrNull() ?: return

        val file = File(dir(), meta.optString("fileName"))
        // The -1 default never equals a file length, so metadata without sizeBytes is treated as
        // not installed.
        val size = meta.optLong("sizeBytes", -1L)
        // meta 还在但文件没了/大小对不上/已经不是 GGUF → 当没装过，顺手清掉垃圾
        val ok = file.exists() && file.length() == size && isGguf(file)
        if (!ok) {
            runCatching { file.delete() }
            runCatching { metaFile().delete() }
            state = AiModelState.Absent
            return
        }
        // A blank specId becomes null, matching writeMeta, which stores "" for imported files.
        state = AiModelState.Ready(
            InstalledModel(
                fileName = file.name,
                title = meta.optString("title", file.name),
                sizeBytes = size,
                specId = meta.optString("specId").ifBlank { null },
            ),
        )
    }

    /** 供推理引擎拿路径；没装好返回 null。 */
    fun modelPath(): String? {
        // Re-checks the disk on each call, because the file can vanish after state became Ready.
        val m = readyModel ?: return null
        val f = File(dir(), m.fileName)
        return if (f.exists() && isGguf(f)) f.absolutePath else null
    }

    /** 总内存字节数（ActivityManager）。 */
    fun totalRamBytes(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val info = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.totalMem
    }

    /** 该清单对应模型建议的最低内存（字节）。 */
    fun minRamFor(spec: AiModelSpec): Long = spec.minRamBytes

    /**
     * Also sets the context, so a download works without init. Downloading is set before launch,
     * so a second call right after already sees busy.
     */
    fun download(context: Context, spec: AiModelSpec) {
        if (busy) return
        this.context = context.applicationContext
        cancelled = false
        state = AiModelState.Downloading(0, spec.sizeBytes)
        job = scope.launch { runDownload(spec) }
    }

    /**
     * Disconnecting makes fetch's read throw an IOException. runDownload catches it as a mirror
     * failure, then the flag check at the top of the next mirror throws CancellationException,
     * which ends in Absent.
     */
    fun cancel() {
        if (!busy) return
        cancelled = true
        runCatching { active?.disconnect() }
    }

    fun delete() {
        if (busy) return
        readyModel?.let { runCatching { File(dir(), it.fileName).delete() } }
        runCatching { metaFile().delete() }
        runCatching { dir().listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() } }
        state = AiModelState.Absent
        AiEngine.release()
    }

    /**
     * 从 [uri] 导入一个本地 .gguf 文件。
     */
    fun importFrom(uri: Uri) {
        // Returns silently when no context has been set. State is unchanged until runImport sets
        // Importing.
        if (busy) return
        val ctx = context ?: return
        cancelled = false
        job = scope.launch { runImport(ctx, uri) }
    }

    private suspend fun runDownload(spec: AiModelSpec) {
        val dest = File(dir(), spec.fileName)
        val part = File(dir(), spec.fileName + ".part")
        try {
            // 空间预检：要 sizeBytes + 256MB 余量
            val free = dir().usableSpace
            // Example: for sizeBytes of 1 GiB, free space from 1 byte up to 1.25 GiB minus 1
            // fails; a reported usableSpace of 0 falls outside the range and the download
            // proceeds.
            if (free in 1..(spec.sizeBytes + 256L * 1024 * 1024 - 1)) {
                state = AiModelState.Failed("手机存储空间不够，至少还要 ${AiModelStore.formatSize(spec.sizeBytes + 256L * 1024 * 1024)}")
                return
            }

            dest.delete()
            state = AiModelState.Downloading(0, spec.sizeBytes)

            // 多镜像自动切换：当前源失败/中途中断，删掉 .part 换下一个源
            var ok = false
            var lastErr: String? = null
            for (candidateUrl in spec.urls) {
                // Checked before each mirror, so a cancel during one mirror stops the loop instead
                // of trying the next.
                if (cancelled) throw CancellationException("用户取消")
                part.delete()
                try {
                    val got = fetch(candidateUrl, part, spec)
                    // The byte count must equal sizeBytes exactly; a short or longer body discards
                    // the part and moves on to the next URL.
                    if (got == spec.sizeBytes) { ok = true; break } else {
                        lastErr = "只拿到 ${formatSize(got)}"
                        part.delete()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastErr = e.message ?: "网络不可用"
                    part.delete()
                    // 这一源不行，换下一个
                } finally {
                    // Clears the connection after each mirror, so cancel never disconnects a
                    // finished one.
                    runCatching { active?.disconnect() }
                    active = null
                }
            }
            if (!ok) {
                part.delete()
                state = AiModelState.Failed("下载失败：${lastErr ?: "网络不可用"}。已试过 ${spec.urls.size} 个下载源，换一个网络（比如 Wi-Fi 与流量互换）或稍后再试；也可以从本地导入 GGUF。")
                return
            }
            state = AiModelState.Downloading(spec.sizeBytes, spec.sizeBytes)

            // 校验
            state = AiModelState.Verifying(spec.fileName)
            // sha256 returns lowercase hex, so the comparison ignores case in the spec value.
            val actual = sha256(part)
            if (!actual.equals(spec.sha256, ignoreCase = true)) {
                part.delete()
                state = AiModelState.Failed("模型校验不通过，文件已删除，请重新下载")
                return
            }

            if (!part.renameTo(dest)) {
                part.delete()
                state = AiModelState.Failed("无法保存模型文件，请检查存储空间")
                return
            }
            // Metadata is written before other models are removed, and Ready is published last.
            writeMeta(dest, spec.title, spec.sizeBytes, spec.id)
            // 只留一个模型：换新的 = 删旧的
            removeOtherModels(dest.name)
            state = AiModelState.Ready(
                InstalledModel(dest.name, spec.title, spec.sizeBytes, spec.id),
            )
        } catch (e: CancellationException) {
            // A cancel ends in Absent rather than Failed and leaves no part file behind.
            part.delete()
            state = AiModelState.Absent
        } catch (e: Exception) {
            part.delete()
            state = AiModelState.Failed("下载中断：${e.message ?: "网络不可用"}")
        } finally {
            runCatching { active?.disconnect() }
            active = null
        }
    }

    /** 用 HttpURLConnection 把 [url] 拉到 [part]，返回拿到的字节数（等于 sizeBytes 才合法）。 */
    private fun fetch(url: String, part: File, spec: AiModelSpec): Long {
        // Waits 15 s to connect and fails after 30 s with no data; redirects are followed.
        val conn = (URL(plan.jiyiho.cn.tally.core.ServerBase.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Tally-Android")
        }
        conn.connect()
        active = conn
        // A non-2xx status throws, and "HTTP <code>" becomes that mirror's lastErr.
        if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
        // When the server sends no length, contentLengthLong is -1 and progress uses the spec size
        // instead.
        val total = conn.contentLengthLong.takeIf { it > 0 } ?: spec.sizeBytes

        var done = 0L
        var lastSync = 0L
        conn.inputStream.use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(BUFFER)
                while (true) {
                    if (cancelled) throw CancellationException("用户取消")
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // Progress is published about once per MiB; with full 128 KiB reads that is
                    // every 8 reads.
                    if (done - lastSync >= 1024L * 1024) {
                        lastSync = done
                        state = AiModelState.Downloading(done, total)
                    }
                }
                out.flush()
                // Syncing to storage before the file is hashed and renamed keeps a completed part
                // on disk.
                out.fd.sync()
            }
        }
        state = AiModelState.Downloading(done, total)
        return done
    }

    private suspend fun runImport(ctx: Context, uri: Uri) {
        val name = displayName(ctx, uri)
        // 文件名白名单化，防 ../ 这类路径逃逸
        val safe = name.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(80)
            .ifBlank { "custom.gguf" }
        val finalName = if (safe.endsWith(".gguf", ignoreCase = true)) safe else "$safe.gguf"
        val dest = File(dir(), finalName)
        val part = File(dir(), "$finalName.part")
        try {
            // The size query gives 0 when the provider does not report one; it is used only for
            // progress.
            val total = runCatching {
                ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getLong(0) else 0L } ?: 0L
            }.getOrDefault(0L)
            // Filled only when the first read returns at least 4 bytes; otherwise it stays
            // unfilled and the GGUF check below rejects the file.
            val magic = ByteArray(4)

            part.delete()
            dest.delete()
            state = AiModelState.Importing(0, total)
            var done = 0L
            // A null stream throws, which the catch below turns into Failed.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(BUFFER)
                    var lastSync = 0L
                    while (true) {
                        if (cancelled) throw CancellationException("用户取消")
                        val n = input.read(buf)
                        if (n < 0) break
                        if (done == 0L && n >= 4) System.arraycopy(buf, 0, magic, 0, 4)
                        out.write(buf, 0, n)
                        done += n
                        if (done - lastSync >= 1024L * 1024) {
                            lastSync = done
                            // When more bytes arrive than the reported size, the total is
                            // published as 0.
                            state = AiModelState.Importing(done, if (done > total) 0 else total)
                        }
                    }
                    out.flush()
                    out.fd.sync()
                }
            } ?: throw IllegalStateException("这个文件读不出来")

            // Anything under 1 MiB (1048576 bytes) is rejected before the format check.
            if (done < 1024 * 1024) {
                part.delete()
                state = AiModelState.Failed("这个文件太小，不像是 GGUF 模型")
                return
            }
            if (String(magic) != "GGUF") {
                part.delete()
                state = AiModelState.Failed("这不是 GGUF 格式的模型文件")
                return
            }

            // 导入不带清单，算出的 sha256 不做比对
            state = AiModelState.Verifying(finalName)
            sha256(part)

            if (!part.renameTo(dest)) {
                part.delete()
                state = AiModelState.Failed("无法保存模型文件，请检查存储空间")
                return
            }
            // removeSuffix is case-sensitive, so "Model.GGUF" keeps its suffix in the title.
            val title = finalName.removeSuffix(".gguf")
            val size = done
            writeMeta(dest, title, size, specId = null)
            removeOtherModels(dest.name)
            state = AiModelState.Ready(InstalledModel(dest.name, title, size, null))
        } catch (e: CancellationException) {
            part.delete()
            state = AiModelState.Absent
        } catch (e: Exception) {
            part.delete()
            state = AiModelState.Failed("导入失败：${e.message ?: "文件不可用"}")
        }
    }

    /** 删掉清单里其他模型的文件（保留 [keep]），只留一个模型。 */
    private fun removeOtherModels(keep: String) {
        // dir() throws before initialization, in which case nothing is removed.
        val d = runCatching { dir() }.getOrNull() ?: return
        // Only catalogue file names are deleted, so an imported file with a custom name stays on
        // disk.
        AiModels.all.forEach { spec ->
            if (spec.fileName != keep) runCatching { File(d, spec.fileName).delete() }
        }
    }

    private fun writeMeta(file: File, title: String, size: Long, specId: String?) {
        // A failed write is ignored, and callers still publish Ready afterwards.
        runCatching {
            metaFile().writeText(
                JSONObject()
                    .put("fileName", file.name)
                    .put("title", title)
                    .put("sizeBytes", size)
                    .put("specId", specId ?: "")
                    .put("installedAt", System.currentTimeMillis())
                    .toString(),
            )
        }
    }

    /** 前 4 字节是否是 GGUF magic。 */
    private fun isGguf(file: File): Boolean = runCatching {
        // Returns false for files shorter than 4 bytes and on any read error.
        file.inputStream().use { ins ->
            val two = ByteArray(4)
            ins.read(two) == 4 && String(two) == "GGUF"
        }
    }.getOrDefault(false)

    /**
     * Streams the whole file through SHA-256 and renders each byte as two lowercase hex digits.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(BUFFER)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun displayName(context: Context, uri: Uri): String {
        val fromState = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        // Falls back from the provider's display name to the Uri's last path segment, then to
        // "custom.gguf".
        return fromState ?: uri.lastPathSegment ?: "custom.gguf"
    }

    /**
     * Binary units: 1610612736 gives "1.5 GB", 5242880 gives "5 MB", and 1023 gives "1023 B".
     */
    fun formatSize(bytes: Long): String = when {
        bytes >= 1024 * 1024 * 1024 -> "%.1f GB".format(Locale.US, bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024 * 1024 -> "%.0f MB".format(Locale.US, bytes / (1024.0 * 1024))
        bytes >= 1024 -> "%.0f KB".format(Locale.US, bytes / 1024.0)
        else -> "$bytes B"
    }
}
