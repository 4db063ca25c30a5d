/*
 * Bundles everything the auto batch save needs into a no-argument callback, so a button can start
 * the save without holding these values itself. Each call forwards the captured lists, map, flag
 * and Compose states unchanged to autoBatchSheetSave, which does the work. The MutableState fields
 * are passed as holders rather than read values, while the plain lists, maps and accountsReady are
 * fixed when this object is built, so it must be rebuilt when those change.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.notify.AutoDraft

internal class AutoBatchSaveAction(
    private val drafts: List<AutoDraft>,
    private val activeAccounts: List<Account>,
    private val missingExpenses: List<AutoDraft>,
    private val missingIncomes: List<AutoDraft>,
    private val accountsReady: Boolean,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val expenseCategoryId: MutableState<String>,
    private val incomeCategoryId: MutableState<String>,
    private val matchedAccounts: Map<String, String>,
    private val fallbackOverrides: MutableState<Map<String, String?>>,
    private val inferredCategories: Map<String, Category>,
    private val context: Context,
    private val nav: Nav,
) : () -> Unit {
    /**
     * Named arguments keep all fifteen values matched by name, so reordering the parameters of
     * autoBatchSheetSave cannot silently swap same-typed ones such as the two category states.
     */
    override fun invoke() {
        autoBatchSheetSave(
            drafts = drafts,
            activeAccounts = activeAccounts,
            missingExpenses = missingExpenses,
            missingIncomes = missingIncomes,
            accountsReady = accountsReady,
            scope = scope,
            saving = saving,
            error = error,
            expenseCategoryId = expenseCategoryId,
            incomeCategoryId = incomeCategoryId,
            matchedAccounts = matchedAccounts,
            fallbackOverrides = fallbackOverrides,
            inferredCategories = inferredCategories,
            context = context,
            nav = nav,
        )
    }
}
