/*
 * Runs the category sheet's save. invoke sets savingState to true and launches a coroutine in
 * scope that calls commitCategory. handleSaved then turns the returned CategorySave into UI state.
 * Every branch sets savingState back to false, so another save can start afterwards. Only Added
 * and Updated close the sheet; the other outcomes keep it open with errors or a message.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.ToastTone

// Save action of the category sheet: commits the draft once (ignored while a
// save is running) and shows the outcome as a toast or as inline errors.
internal class CategorySaveClick(
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val current: CategoryDraft,
    private val onDismiss: () -> Unit,
    private val nav: Nav,
    private val errorsState: MutableState<Map<String, String>>,
    private val messageState: MutableState<String>,
) : () -> Unit {
    /**
     * Success branches close the sheet before showing the toast, and the toast uses the translated
     * category name. The Updated toast also says that existing transaction amounts did not change.
     */
    private fun handleSaved(save: CategorySave) {
        when (save) {
            is CategorySave.Added -> {
                savingState.value = false
                onDismiss()
                nav.say("已添加分类「${I18n.translate(save.name)}」", ToastTone.SUCCESS)
            }
            is CategorySave.Updated -> {
                savingState.value = false
                onDismiss()
                nav.say("已更新分类「${I18n.translate(save.name)}」，历史交易金额未改动", ToastTone.SUCCESS)
            }
            is CategorySave.Invalid -> {
                savingState.value = false
                // Invalid replaces the error map with the per-field errors from the save.
                errorsState.value = save.errors
                messageState.value = "保存失败，数据未改动"
            }
            is CategorySave.Broken -> {
                savingState.value = false
                // Broken clears any old field errors, so only the save's own message is shown.
                errorsState.value = emptyMap()
                messageState.value = save.message
            }
        }
    }

    override fun invoke() {
        // The flag is checked and set before the coroutine starts, so a second tap is ignored
        // until handleSaved resets it.
        if (!savingState.value) {
            savingState.value = true
            scope.launch {
                // Commits current, the draft captured when this object was built, not whatever
                // draftState holds later.
                val save = commitCategory(current)
                handleSaved(save)
            }
        }
    }
}
