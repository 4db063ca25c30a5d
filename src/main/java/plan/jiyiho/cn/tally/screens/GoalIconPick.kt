package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/** 图标 chip 点选写回 icon。私有捕获 (option, icon) 的无参 lambda。 */
private class GoalIconPick(
    private val option: String,
    private val icon: MutableState<String>,
) : () -> Unit {
    /**
     * Each chip holds its own option, so a tap writes exactly that option into icon.
     */
    override fun invoke() { icon.value = option }
}
