package plan.jiyiho.cn.tally.data

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import plan.jiyiho.cn.tally.core.Snapshot
import plan.jiyiho.cn.tally.core.parseBackup
import plan.jiyiho.cn.tally.core.serializeBackup

/**
 * The last synced snapshot on this device, stored gzip-compressed in `filesDir`.
 * The file holds one JSON metadata line followed by the serialized backup.
 *
 * Tied to the code it was saved with (a SHA-256 of the code): a base saved under
 * another code is not returned by [load].
 *
 * Best-effort on disk: write failures remove the temporary file, read failures
 * yield `null`.
 */
object SyncBase {

    private const val FILE_NAME = "sync-base.gz"
    private const val TMP_NAME = "$FILE_NAME.tmp"
    /** Format version written to, and required in, the metadata line. */
    private const val VERSION = 1

    fun save(context: Context, code: String, revision: Long, snapshot: Snapshot) {
        // Non-positive revisions are never saved, and load rejects them too.
        if (revision <= 0) return
        val meta = JSONObject().apply {
            put("version", VERSION)
            // Only the hash is stored, so the file never contains the code itself.
            put("code_hash", hashOf(code))
            put("revision", revision)
            put("saved_at", System.currentTimeMillis())
        }
        val json = serializeBackup(snapshot, isoNow(), "sync-base")
        val dir = context.filesDir
        val final = File(dir, FILE_NAME)
        val tmp = File(dir, TMP_NAME)
        runCatching {
            // Writing to the temporary file first means a failed write never leaves a half-written
            // base under the final name.
            FileOutputStream(tmp).use { out ->
                GZIPOutputStream(out).use { gz ->
                    gz.write(meta.toString().toByteArray(Charsets.UTF_8))
                    gz.write('\n'.code)
                    gz.write(json.toByteArray(Charsets.UTF_8))
                }
            }
            // renameTo can fail when the target exists, so the old base is deleted and the rename
            // retried. If that also fails, no base is left at all.
            if (!tmp.renameTo(final)) {
                final.delete()
                if (!tmp.renameTo(final)) tmp.delete()
            }
        }.onFailure { tmp.delete() }
    }

    /** Returns the cached base snapshot, or `null` when missing / wrong code / corrupt. */
    fun load(context: Context, code: String): Snapshot? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return null
        return runCatching {
            val text = GZIPInputStream(FileInputStream(file)).use { String(it.readBytes(), Charsets.UTF_8) }
            val newline = text.indexOf('\n')
            // A missing newline, or an empty metadata line, counts as corrupt.
            if (newline <= 0) return null
            val meta = JSONObject(text.substring(0, newline))
            if (meta.optInt("version", 0) != VERSION) return null
            if (meta.optString("code_hash") != hashOf(code)) return null
            if (meta.optLong("revision", 0) <= 0) return null
            parseBackup(text.substring(newline + 1)).snapshot
        }.getOrNull()
    }

    fun clear(context: Context) {
        File(context.filesDir, FILE_NAME).delete()
        // Also removes a temporary file left behind by an interrupted save.
        File(context.filesDir, TMP_NAME).delete()
    }

    private fun hashOf(code: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8))
        // Lowercase hex, so 32 digest bytes give 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun isoNow(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // UTC makes the literal 'Z' suffix accurate.
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date(System.currentTimeMillis()))
    }
}
