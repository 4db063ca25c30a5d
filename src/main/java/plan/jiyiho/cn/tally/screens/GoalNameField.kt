package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ui.Input

/** 目标名称输入。私有捕获名称 MutableState 的无参 @Composable lambda。 */
internal class GoalNameField(private val name: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reads and writes go straight to the name state; the 30-character limit is passed
        // to Input.
        Input(name.value, { name.value = it },
            placeholder = "比如：换新相机", maxLength = 30)
    }
}
