/*
 * Binds a context and uri to AiWallpaper.set, and WallpaperPickAction invokes it inside the IO
 * dispatcher.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri
import plan.jiyiho.cn.tally.ai.AiWallpaper

/** 把选中的图设为壁纸，返回是否成功。 */
internal class WallpaperSetOk(private val context: Context, private val uri: Uri) {
    suspend operator fun invoke(): Boolean = AiWallpaper.set(context, uri)
}
