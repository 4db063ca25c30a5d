package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.graphics.ImageBitmap

/** Loads the wallpaper image stored at [path]. */
private suspend fun aiEntryWallpaper(path: String): ImageBitmap? = loadWallpaper(path)
