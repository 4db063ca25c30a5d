package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.ClearSelection

// 清空选项的一勾一取——每个都是 copy 同一个结构体的某一格。
class ClearPickSecond(private val clearPick: MutableState<ClearSelection>) : (Boolean) -> Unit {
    /**
     * Copies the whole selection and changes only accounts; the other picks keep their values.
     */
    override fun invoke(v: Boolean) { clearPick.value = clearPick.value.copy(accounts = v) }
}
