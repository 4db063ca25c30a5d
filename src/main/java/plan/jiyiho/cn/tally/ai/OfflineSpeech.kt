/*
 * Records one spoken sentence from the microphone and turns it into text with a Vosk model that is
 * unpacked and loaded on first use. start creates a Session, runs listen on a daemon thread, and
 * posts onPreparing, onPartial and exactly one final outcome to the main thread. The Session's two
 * flags are the only way the caller reaches back into the recording loop. The loaded Model is
 * shared by all sessions under lock and stays in memory until release or forgetModel drops it.
 */
package plan.jiyiho.cn.tally.ai

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * 离线语音识别：用 [SpeechModelStore] 装好的 Vosk 中文小模型，把麦克风里的一句话转成文字。
 *
 * 模型没装好、或识别组件在这台设备上加载不了时回报 [Failure.UNAVAILABLE]，界面改用系统语音识别。
 * 回调都在主线程。
 */
object OfflineSpeech {
    /**
     * UNAVAILABLE comes only from an Unavailable exception. ERROR comes from any other throwable
     * in listen, and NO_SPEECH from a run that ended with blank text.
     */
    enum class Failure { UNAVAILABLE, NO_SPEECH, ERROR }

    /**
     * The same rate is given to AudioRecord and to the Recognizer, so the two must agree; it also
     * sizes both byte buffers.
     */
    private const val SAMPLE_RATE = 16_000

    // One sentence at most; the session ends by itself after this long.
    private const val MAX_MS = 30_000L

    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var model: Model? = null

    /** 一次识别。[stop] 收尾并交出听到的文字；[cancel] 放弃，不再回调。 */
    class Session internal constructor() {
        /**
         * These are volatile because the caller sets them on its own thread while the recording
         * loop polls them on the background thread.
         */
        @Volatile internal var stopRequested = false
        @Volatile internal var cancelled = false

        fun stop() {
            stopRequested = true
        }

        fun cancel() {
            cancelled = true
        }
    }

    /**
     * Starts listening on a background thread. [onPreparing] runs while the model loads,
     * [onPartial] with the text heard so far, then exactly one of [onText] or [onFailure].
     */
    fun start(
        context: Context,
        onPreparing: () -> Unit,
        onPartial: (String) -> Unit,
        onText: (String) -> Unit,
        onFailure: (Failure) -> Unit,
    ): Session {
        val session = Session()
        val appContext = context.applicationContext
        Thread {
            // runCatching also catches Errors, so a native failure still ends in exactly one
            // callback.
            val outcome = runCatching { listen(appContext, session, onPreparing, onPartial) }
            // This is checked here and again inside the post, because cancel may arrive after
            // listen returns but before the main thread runs the block.
            if (session.cancelled) return@Thread
            val text = outcome.getOrNull()
            main.post {
                if (session.cancelled) return@post
                when {
                    outcome.isFailure -> onFailure(
                        if (outcome.exceptionOrNull() is Unavailable) Failure.UNAVAILABLE else Failure.ERROR,
                    )
                    text.isNullOrBlank() -> onFailure(Failure.NO_SPEECH)
                    else -> onText(text)
                }
            }
        }.apply { name = "offline-speech"; isDaemon = true }.start()
        return session
    }

    private class Unavailable(cause: Throwable? = null) : Exception(cause)

    /**
     * The permission is not checked here. Without it the recorder does not initialise and the
     * session ends with ERROR.
     */
    @SuppressLint("MissingPermission")
    private fun listen(
        context: Context,
        session: Session,
        onPreparing: () -> Unit,
        onPartial: (String) -> Unit,
    ): String {
        // The model is only loaded once it is installed; without it the native part is never touched.
        if (!SpeechModelStore.ready) throw Unavailable()
        main.post { if (!session.cancelled) onPreparing() }
        /**
         * Catching Throwable also covers a native library that fails to load, which is reported as
         * Unavailable.
         */
        val loaded = try {
            loadModel(context)
        } catch (e: Throwable) {
            throw Unavailable(e)
        }
        /**
         * getMinBufferSize returns a negative error code for an unsupported format. maxOf then
         * falls back to 16000 / 5 * 2 = 6400 bytes, which is 200 ms of 16-bit mono audio.
         */
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, SAMPLE_RATE / 5 * 2),
        )
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) error("麦克风不可用")
            Recognizer(loaded, SAMPLE_RATE.toFloat()).use { recognizer ->
                record.startRecording()
                val heard = StringBuilder()
                // 16000 / 10 * 2 = 3200 bytes, which is 100 ms of audio per read.
                val buffer = ByteArray(SAMPLE_RATE / 10 * 2)
                val until = System.currentTimeMillis() + MAX_MS
                // stop only ends the loop, so the text heard so far is still flushed and
                // delivered. A cancelled session's result is dropped in start.
                while (!session.stopRequested && !session.cancelled && System.currentTimeMillis() < until) {
                    val n = record.read(buffer, 0, buffer.size)
                    if (n < 0) error("麦克风读取失败")
                    if (n == 0) continue
                    // This returns true when the recognizer judges an utterance finished. A
                    // finished utterance with blank text keeps the loop listening.
                    if (recognizer.acceptWaveForm(buffer, n)) {
                        heard.append(textOf(recognizer.result, "text"))
                        // A finished utterance ends the sentence.
                        if (heard.isNotBlank()) break
                    } else {
                        // Partial text is shown after the finished text, so words already
                        // confirmed stay on screen. It is captured in a val, so the posted lambda
                        // sees this exact value.
                        val partial = heard.toString() + textOf(recognizer.partialResult, "partial")
                        main.post { if (!session.cancelled) onPartial(partial) }
                    }
                }
                // This flushes audio still buffered in the recognizer, on every exit from the
                // loop, including stop and timeout.
                heard.append(textOf(recognizer.finalResult, "text"))
                return heard.toString().trim()
            }
        } finally {
            // stop is wrapped because it throws when the recorder never started, and release must
            // still run.
            runCatching { record.stop() }
            record.release()
        }
    }

    // The Chinese model separates words by spaces; the spaces between Chinese characters are dropped.
    private fun textOf(json: String, key: String): String =
        runCatching { JSONObject(json).optString(key) }.getOrDefault("")
            .replace(Regex("(?<=[\\u4e00-\\u9fff])\\s+(?=[\\u4e00-\\u9fff])"), "")

    /** Unpacks the installed zip once, beside it, and keeps the loaded model until [release]. */
    private fun loadModel(context: Context): Model = synchronized(lock) {
        model?.let { return it }
        SpeechModelStore.init(context)
        val root = SpeechModelStore.dir()
        val unpacked = File(root, "model")
        // The marker is created only after the whole zip is written. An interrupted unpack
        // therefore leaves no marker, and the folder is wiped and unpacked again next time.
        val marker = File(unpacked, ".complete")
        if (!marker.exists()) {
            unpacked.deleteRecursively()
            unzip(SpeechModelStore.zipFile(), unpacked)
            marker.createNewFile()
        }
        // The zip holds one top folder with the model in it.
        val home = unpacked.listFiles()?.singleOrNull { it.isDirectory } ?: unpacked
        Model(home.absolutePath).also { model = it }
    }

    private fun unzip(zip: File, into: File) {
        // Canonical paths resolve ".." segments and links, so the containment check compares real
        // locations.
        val base = into.canonicalFile
        ZipFile(zip).use { file ->
            for (entry in file.entries()) {
                // The check that follows requires a separator after the base path. A sibling such
                // as model2 therefore does not pass for model, and an entry that resolves to the
                // folder itself is skipped.
                val out = File(base, entry.name).canonicalFile
                // Entries that would land outside the target folder are skipped.
                if (!out.path.startsWith(base.path + File.separator)) continue
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    file.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }

    /** Frees the loaded model; the next session loads it again. */
    fun release() {
        synchronized(lock) {
            model?.close()
            model = null
        }
    }

    /** 模型被删除时调用：放下已载入的模型，并删掉 [root] 下解压出来的目录。 */
    fun forgetModel(root: File) {
        // The model is released first, so the unpacked files are no longer held when they are
        // deleted. Deletion errors are ignored.
        release()
        runCatching { File(root, "model").deleteRecursively() }
    }
}
