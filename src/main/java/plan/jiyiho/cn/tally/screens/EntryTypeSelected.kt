/*
 * Handles a change of entry type, chosen by its index in typeKeys, and resets the form state that
 * depends on the type. When the new type is expense or income, it first clears a selected category
 * of the other type. It then stores the type, clears the amount on a real change and preselects
 * accounts for repayment. It also closes the plan editor for anything but expense and clears all
 * field errors.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.repaymentSourceAccounts
import plan.jiyiho.cn.tally.data.Store

internal class EntryTypeSelected(
    private val typeKeys: List<String>,
    private val repaymentTargets: List<Account>,
    private val typeState: MutableState<String>,
    private val categoryIdState: MutableState<String?>,
    private val editing: Transaction?,
    private val dismissedAutoTagIdsState: MutableState<Set<String>>,
    private val tagIdsState: MutableState<List<String>>,
    private val autoTagIdsState: MutableState<Set<String>>,
    private val rawState: MutableState<String>,
    private val amountPadOpenState: MutableState<Boolean>,
    private val toIdState: MutableState<String?>,
    private val fromIdState: MutableState<String?>,
    private val planEditorState: MutableState<Boolean>,
    private val errorsState: MutableState<Map<String, String>>,
) : (Int) -> Unit {
    /**
     * Reads typeState on each access, so after typeState is written below it returns the new type.
     */
    private val type: String get() = typeState.value

    override fun invoke(index: Int) {
        // The index must lie within typeKeys, or this throws IndexOutOfBoundsException.
        val next = typeKeys[index]
        // Only a switch to expense or income checks the category. Switching to repayment, for
        // example, leaves it as it is.
        if (next != type && (next == "expense" || next == "income")) {
            val category = categoryIdState.value
                ?.let { id -> Store.categories.firstOrNull { it.id == id } }
            // A category belonging to the other type no longer fits, so clear it.
            if (category != null && category.type != next) {
                pickCategory(
                    categoryIdState,
                    editing,
                    dismissedAutoTagIdsState,
                    tagIdsState,
                    autoTagIdsState,
                    null,
                )
            }
        }
        // prev must be taken before the write, because type reads through typeState.
        val prev = type
        typeState.value = next
        if (next != prev) {
            // The amount is reset only on a real change, so tapping the current type again keeps
            // the typed amount.
            rawState.value = ""
            amountPadOpenState.value = false
        }
        if (type == "repayment") {
            // With no repayment targets, both ids become null. Otherwise the source is the first
            // account that repaymentSourceAccounts returns for the target's currency, or null if
            // it returns none.
            val to = repaymentTargets.firstOrNull()
            toIdState.value = to?.id
            fromIdState.value = to?.let { repaymentSourceAccounts(Store.accounts, it.currency).firstOrNull()?.id }
        }
        if (type != "expense") planEditorState.value = false
        // All errors are cleared, not only the ones for fields the type change touched.
        errorsState.value = emptyMap()
    }
}
