package plan.jiyiho.cn.tally.data

import android.content.Context

internal fun initOpened(context: Context): Db {
    val handle = Db(context)
    // Open the database once here so that creating or upgrading it happens before the handle is used.
    handle.readableDatabase
    return handle
}
