/*
 * Handles a mode-menu pick by mapping the index to an AiMode; only a real change switches the
 * session and resets the confused, heard, plus and tray state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.AiMode

internal class ModeMenuPick(
    private val mode: AiMode,
    private val confused: MutableState<Boolean>,
    private val heard: MutableState<String>,
    private val plusOpen: MutableState<Boolean>,
    private val trayOpen: MutableState<Boolean>,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // An out-of-range index such as -1 falls back to the current mode, so the pick does
        // nothing.
        val picked = AiMode.entries.getOrNull(index) ?: mode
        if (picked != mode) {
            AiEntrySession.switchTo(picked)
            confused.value = false
            heard.value = ""
            plusOpen.value = false
            trayOpen.value = false
        }
    }
}
