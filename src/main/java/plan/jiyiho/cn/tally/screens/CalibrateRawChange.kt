/*
 * Edit callback that stores each string the amount field reports in calibrateRaw, unfiltered.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class CalibrateRawChange(private val calibrateRaw: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        calibrateRaw.value = it
    }
}
