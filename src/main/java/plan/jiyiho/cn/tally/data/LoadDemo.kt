package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Demo

/**
 * Replaces all stored data with the demo snapshot, keeping the current settings.
 */
internal suspend fun Db.loadDemo(): Mutation? {
    replaceAll(Demo.snapshot(System.currentTimeMillis(), Store.settings))
    // Returns null in every case; no Failed result is produced here.
    return null
}
