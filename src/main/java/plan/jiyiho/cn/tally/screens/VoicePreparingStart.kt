/*
 * Marks voice input as preparing by setting the shared flag to true.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class VoicePreparingStart(private val voicePreparing: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        voicePreparing.value = true
    }
}
