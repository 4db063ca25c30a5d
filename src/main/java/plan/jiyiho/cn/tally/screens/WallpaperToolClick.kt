/*
 * A click handler with no arguments that forwards each invocation to onWallpaper.
 */
package plan.jiyiho.cn.tally.screens

internal class WallpaperToolClick(private val onWallpaper: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onWallpaper()
    }
}
