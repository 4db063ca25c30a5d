/*
 * Undoes a saved batch: on the given scope it deletes each created transaction by id, then hands
 * the consumed drafts to AutoEntry.restoreMany and shows a toast.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry

internal class AutoBatchSaveLaunch(
    private val scope: CoroutineScope,
    private val createdIds: List<String>,
    private val context: Context,
    private val createdDrafts: List<AutoDraft>,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Ids are deleted in list order; if one deletion throws, the coroutine stops there and
            // the drafts are not restored.
            for (id in createdIds) Store.deleteTransaction(id)
            AutoEntry.restoreMany(context, createdDrafts)
            nav.say("已撤销这批记录")
        }
    }
}
