/*
 * Save handler for the tag edit form that first validates the current tag locally, then upserts it
 * through Store on the given coroutine scope. The saving flag blocks re-entry and is reset on
 * every exit path. errors holds per-field messages keyed "name" or "color", and message holds a
 * form-level failure text. On success the dialog is dismissed and a success toast naming the tag
 * is shown through nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class TagSaveClick(
    private val row: Tag,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val errors: MutableState<Map<String, String?>>,
    private val message: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        // Ignore repeated clicks while a save is in flight.
        if (saving.value) return
        // Earlier feedback is cleared before validating, so stale errors never survive a retry.
        saving.value = true
        errors.value = emptyMap()
        message.value = null
        val nameError = validateTagName(row.name, Store.tags, row.id)
        if (nameError != null) {
            saving.value = false
            errors.value = mapOf("name" to nameError)
            message.value = "\u4fdd\u5b58\u5931\u8d25\uff0c\u6570\u636e\u672a\u6539\u52a8"
            return
        }
        // An empty color string counts as no colour chosen.
        if (row.color.isEmpty()) {
            saving.value = false
            errors.value = mapOf("color" to "\u8bf7\u9009\u62e9\u989c\u8272")
            message.value = "\u4fdd\u5b58\u5931\u8d25\uff0c\u6570\u636e\u672a\u6539\u52a8"
            return
        }
        // Trimming happens only here, after validation, so the stored and toasted name has no
        // surrounding whitespace.
        val cleanName = row.name.trim()
        scope.launch {
            when (val result = Store.upsertTag(row.copy(name = cleanName))) {
                is Mutation.Ok -> {
                    saving.value = false
                    onDismiss()
                    nav.say("\u5df2\u66f4\u65b0\u6807\u7b7e\u300c$cleanName\u300d", ToastTone.SUCCESS)
                }

                else -> {
                    saving.value = false
                    // Any result other than Ok is cast to Failed. An empty failure message falls
                    // back to the same fixed text used for local validation failures.
                    message.value = (result as Mutation.Failed).message.ifEmpty { "\u4fdd\u5b58\u5931\u8d25\uff0c\u6570\u636e\u672a\u6539\u52a8" }
                }
            }
        }
    }
}
