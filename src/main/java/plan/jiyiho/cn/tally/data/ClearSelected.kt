/*
 * Clears the selected kinds of data by replacing the whole store with the snapshot that
 * Clear.apply computes, and fails when nothing effective is selected.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Clear
import plan.jiyiho.cn.tally.core.ClearSelection

/** 按用户选择清除数据；返回 null 表示清除已执行。 */
internal suspend fun Db.clearSelected(selection: ClearSelection): Mutation? {
    if (!selection.effective.any) return Mutation.Failed("还没有选择要清除的内容")
    replaceAll(Clear.apply(Store.snapshot, selection, System.currentTimeMillis()).snapshot)
    return null
}
