package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri

/** Copies the picked shot at [source] via [cacheShot] and returns the resulting uri. */
private suspend fun aiEntryReadShot(context: Context, source: Uri): Uri = cacheShot(context, source)
