/*
 * A suspending loader for a uri that goes through loadShot with 2400 instead of the thumbnail's
 * 900.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri

/** 看大图：尺寸上限比缩略图大。 */
internal class ShotViewerLoader(private val context: Context, private val uri: Uri) {
    suspend operator fun invoke(): ShotImage = loadShot(context, uri, 2400)
}
