/*
 * Holds Compose-observable state for AI suggestions on a bill list: results, skipped indices,
 * progress counts, an error and a note. Suggestions are looked up by their own index field, not by
 * list position. toggle and skipAll replace the skipped set with a new set rather than mutating
 * it, so readers see the change. reset clears every field and bumps epoch.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import plan.jiyiho.cn.tally.ai.AiSuggestion

internal class BillAiUi {
    var suggestions by mutableStateOf(emptyList<AiSuggestion>())
    var skipped by mutableStateOf(emptySet<Int>())
    var running by mutableStateOf(false)
    var stopping by mutableStateOf(false)
    var loadingModel by mutableStateOf(false)
    var done by mutableStateOf(0)
    var total by mutableStateOf(0)
    var error by mutableStateOf<String?>(null)
    var note by mutableStateOf<String?>(null)
    private val epochState = mutableIntStateOf(0)
    /**
     * Changes only inside reset, where it rises by one each time.
     */
    var epoch: Int
        get() = epochState.intValue
        private set(value) { epochState.intValue = value }

    fun suggestion(index: Int): AiSuggestion? =
        suggestions.firstOrNull { it.index == index }

    fun toggle(index: Int) {
        skipped = if (index in skipped) skipped - index else skipped + index
    }

    fun skipAll() {
        skipped = suggestions.map { it.index }.toSet()
    }

    fun reset() {
        epoch += 1
        suggestions = emptyList()
        skipped = emptySet()
        running = false
        stopping = false
        loadingModel = false
        done = 0
        total = 0
        error = null
        note = null
    }
}
