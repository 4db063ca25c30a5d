package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/** Selects a template row in the picker sheet by id. */
internal class SelectTemplateAction(private val tpl: CategoryTemplate, private val pickedId: MutableState<String>) : (() -> Unit) {
    override fun invoke() {
        // Only records the id; applying is left to ApplyTemplateAction.
        pickedId.value = tpl.id
    }
}
