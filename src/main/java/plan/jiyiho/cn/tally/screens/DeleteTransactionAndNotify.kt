package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store

/*
 * Deletes the transaction through the store. Only when the store reports
 * Mutation.Ok is the entry marked unconfirmed and the undo line shown.
 */
internal suspend fun deleteTransactionAndNotify(tx: Transaction, nav: Nav) {
    // Any result other than Mutation.Ok counts as not deleted: nothing is marked and no message
    // shows.
    val deleted = (Store.deleteTransaction(tx.id) as? Mutation.Ok) != null
    if (deleted) {
        AiEntrySession.markUnconfirmed(tx.id)
        nav.say("已撤销这笔记录")
    }
}
