package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri

// -------- 工具 --------
fun readBackupBytes(context: Context, uri: Uri): ByteArray? =
    try { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
    catch (_: Throwable) { null }
