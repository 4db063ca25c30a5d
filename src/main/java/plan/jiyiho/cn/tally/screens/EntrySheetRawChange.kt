package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/**
 * All edits pass through setEntrySheetRaw, the same writer the amount chips use.
 */
private class EntrySheetRawChange(private val raw: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setEntrySheetRaw(raw, value)
}
