package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Account

// Picks the fallback account for a currency; an index outside the options stores null for it.
internal
/**
 * Assigns a new map so the state change is seen; other currencies' entries are kept.
 */
class AutoBatchFallbackPick(
    private val currency: String,
    private val options: List<Account>,
    private val fallbackOverrides: MutableState<Map<String, String?>>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        fallbackOverrides.value =
            fallbackOverrides.value + (currency to options.getOrNull(i)?.id)
    }
}
