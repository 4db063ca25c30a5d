/*
 * Click handler for a search result row: it clears focus, which hides the keyboard, then sets
 * nav.detail to the row's transaction.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.focus.FocusManager
import plan.jiyiho.cn.tally.Nav

/** 搜索结果点一行:先收起输入法,再打开这笔的详情。 */
internal class TxnSearchOpenAction(
    private val focusManager: FocusManager,
    private val nav: Nav,
    private val bill: BillRow,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        nav.detail = bill.txn
    }
}
