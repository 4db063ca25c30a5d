/*
 * A suspending loader that reads the image at uri through loadShot with the limit 900.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri

internal class ShotThumbLoader(private val context: Context, private val uri: Uri) {
    suspend operator fun invoke(): ShotImage = loadShot(context, uri, 900)
}
