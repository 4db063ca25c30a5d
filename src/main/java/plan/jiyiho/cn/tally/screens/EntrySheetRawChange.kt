package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/**
 * Every edit overwrites raw whole, the same write the amount chips make.
 */
private class EntrySheetRawChange(private val raw: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { raw.value = value }
}
