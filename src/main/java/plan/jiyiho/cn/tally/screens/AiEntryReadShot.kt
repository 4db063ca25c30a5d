/*
 * Copies a picked image into the app cache on the IO dispatcher and returns a file uri for the
 * copy, so later reads use the local file.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri

/** Copies the picked shot at [source] via [cacheShot] and returns the resulting uri. */
internal suspend fun aiEntryReadShot(context: Context, source: Uri): Uri = cacheShot(context, source)

/** 把选中的图复制进缓存目录，之后只读这份副本。 */
internal suspend fun cacheShot(context: Context, source: Uri): Uri = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val dir = java.io.File(context.cacheDir, "ai-shots").apply { mkdirs() }
    val file = java.io.File(dir, "shot-${System.currentTimeMillis()}.img")
    // A null stream from the resolver becomes FileNotFoundException, so callers get an exception
    // rather than a uri to a missing file.
    val input = context.contentResolver.openInputStream(source) ?: throw java.io.FileNotFoundException("读不到这张图")
    // use closes both streams even if the copy throws.
    input.use { i -> file.outputStream().use { i.copyTo(it) } }
    Uri.fromFile(file)
}
