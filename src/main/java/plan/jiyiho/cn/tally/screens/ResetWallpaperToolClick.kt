/*
 * A click handler with no arguments that forwards each invocation to onResetWallpaper.
 */
package plan.jiyiho.cn.tally.screens

internal class ResetWallpaperToolClick(private val onResetWallpaper: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onResetWallpaper()
    }
}
