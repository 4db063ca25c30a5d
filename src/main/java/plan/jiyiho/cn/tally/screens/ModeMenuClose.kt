/*
 * Closes the mode menu by setting its shared visibility state to false.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class ModeMenuClose(private val modeMenu: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        modeMenu.value = false
    }
}
