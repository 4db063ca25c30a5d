/*
 * Writes the whole settings object through Db and returns null, meaning no failure.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.AppSettings

/** 同步写：设置全量覆盖。 */
internal suspend fun patchSettingsMutation(
    db: Db,
    next: AppSettings,
): Mutation? {
    db.writeSettings(next)
    return null
}
