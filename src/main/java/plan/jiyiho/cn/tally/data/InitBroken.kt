package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.defaultCategories

internal fun initBroken(handle: Db) {
    // Seed the default categories into a database that has none.
    if (handle.readCategories().isEmpty()) handle.upsertCategories(defaultCategories())
}
