/*
 * Decodes a screenshot off the main thread in two passes: a bounds-only read fills outWidth and
 * outHeight, then a real decode runs at a power-of-two sample size. Any exception, a null stream
 * or a null bitmap ends as ShotImage(null).
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 截图的一次解码结果；读不出时 bitmap 为 null。 */
internal class ShotImage(val bitmap: ImageBitmap?)

/** 按 [maxEdge] 降采样读出 [uri] 处的截图（长边不超过 maxEdge 的最小 2 的幂采样）。 */
internal suspend fun loadShot(context: Context, uri: Uri, maxEdge: Int): ShotImage = withContext(Dispatchers.IO) {
    ShotImage(runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Integer division, so 4000×3000 with maxEdge 1000 steps through 4000, 2000 and 1000, and
        // stops at sample 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxEdge) sample *= 2
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }?.asImageBitmap()
    }.getOrNull())
}
