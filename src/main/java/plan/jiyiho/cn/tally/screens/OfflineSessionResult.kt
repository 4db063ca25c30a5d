/*
 * Takes text reported by the offline session, clears the preparing flag and shows the text in
 * heard, replacing any earlier value.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class OfflineSessionResult(
    private val voicePreparing: MutableState<Boolean>,
    private val heard: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        voicePreparing.value = false
        heard.value = it
    }
}
