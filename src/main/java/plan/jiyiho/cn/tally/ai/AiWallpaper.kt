/*
 * Stores one chosen image as a file under filesDir and decodes it back at a bounded size, doing
 * all file and decoding work on Dispatchers.IO.
 */
package plan.jiyiho.cn.tally.ai

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AI 页自己的背景图：选中的图片复制进应用存储（filesDir/ai-wallpaper），之后从那里读出。
 */
object AiWallpaper {
    private const val FILE_NAME = "ai-wallpaper"

    // The longest side is decoded down to at most this many pixels.
    private const val MAX_SIDE = 2048

    fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /** 把 [uri] 指向的图片存为壁纸；读不出或不是图片时返回 false，原来的壁纸不动。 */
    suspend fun set(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        val target = file(context)
        // The image is first copied to a ".part" file next to the target, and replaces the target
        // only after its bounds decode to a positive size.
        val temp = File(target.path + ".part")
        runCatching {
            val input = context.contentResolver.openInputStream(uri) ?: return@runCatching false
            input.use { source -> temp.outputStream().use { source.copyTo(it) } }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temp.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching false
            target.delete()
            temp.renameTo(target)
        }.getOrDefault(false).also { temp.delete() }
    }

    /** 读出 [path] 处的壁纸，按 [MAX_SIDE] 缩小；没有或读不出时为 null。 */
    suspend fun load(path: String): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // Halves until the longest side fits. Example: 5000×3000 gives 5000 → 2500 → 1250, so
            // sample is 4. Unreadable bounds are negative, so sample stays 1 and the decode
            // returns null.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?.asImageBitmap()
        }.getOrNull()
    }
}
