package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.tally.core.ClearSelection

/** 只改清空选择里的最后一项开关，其余勾选原样保留。 */
internal class ClearPickToggleAction(private val clearPickState: MutableState<ClearSelection>) : (Boolean) -> Unit {
    private var clearPick by clearPickState

    override fun invoke(categoriesAndTags: Boolean) {
        // copy replaces only categoriesAndTags, so the other picks in ClearSelection survive the
        // toggle.
        clearPick = clearPick.copy(categoriesAndTags = categoriesAndTags)
    }
}
