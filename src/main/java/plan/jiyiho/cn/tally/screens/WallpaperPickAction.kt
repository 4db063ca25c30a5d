/*
 * Sets the chosen image as the wallpaper off the main thread, then reports the result through nav
 * as a toast.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.ToastTone

internal class WallpaperPickAction(
    private val nav: Nav,
    private val context: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        // The set call runs on the IO dispatcher, and the message then follows on the caller's
        // context.
        val ok = withContext(Dispatchers.IO) { WallpaperSetOk(context, uri).invoke() }
        nav.say(
            if (ok) "壁纸换好了" else "这张图用不了，换一张试试",
            if (ok) ToastTone.SUCCESS else ToastTone.WARNING,
        )
    }
}
