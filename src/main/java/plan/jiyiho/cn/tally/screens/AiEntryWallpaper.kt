package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiWallpaper
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Loads the wallpaper image stored at [path]. */
private suspend fun aiEntryWallpaper(path: String): ImageBitmap? = loadWallpaper(path)

/** 读出保存的聊天壁纸（按 [AiWallpaper.load] 缩小）；文件不在或解不开时为 null。 */
internal suspend fun loadWallpaper(path: String): ImageBitmap? = AiWallpaper.load(path)
