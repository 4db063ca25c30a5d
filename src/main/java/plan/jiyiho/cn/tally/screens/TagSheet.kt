/*
 * Shows the tag edit sheet while nav.tagEdit is set and a separate delete confirmation while
 * nav.tagDelete is set. The sheet's delete button only fills tagDelete with usage counts, and the
 * dialog's confirm button runs Store.removeTag. Form, errors and message are keyed by the tag id,
 * so opening another tag starts fresh.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CenterDialog
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 编辑标签（nav.tagEdit）：改名、换色；删除先数出引用，交给 nav.tagDelete 的确认框。 */
@Composable
internal fun TagSheet(nav: Nav) {
    val editing = nav.tagEdit
    val form = remember(editing?.id) { mutableStateOf<Tag?>(editing) }
    val errors = remember(editing?.id) { mutableStateOf<Map<String, String?>>(emptyMap()) }
    val message = remember(editing?.id) { mutableStateOf<String?>(null) }
    // Not keyed by id, so this flag carries over when another tag is opened.
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val close = remember(nav) { { nav.tagEdit = null } }
    Sheet(editing != null, "编辑标签", close) {
        // When the form is empty, the sheet body draws nothing.
        val row = form.value ?: return@Sheet
        TagNameField(row, form, errors)()
        TagColorRow(row, form)()
        (errors.value.values.firstOrNull { it != null } ?: message.value)?.let { Text(it, color = S.expense, fontSize = Type.xs) }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            Button("删除", {
                // Counts are taken at tap time. Only live transactions (deleted_at null) count,
                // while accounts and categories count every one that holds the tag id.
                nav.tagDelete = Nav.TagDeleteTarget(
                    row.id, row.name, Store.transactions.count { it.deleted_at == null && row.id in it.tag_ids },
                    Store.accounts.count { row.id in it.tag_ids }, Store.categories.count { row.id in it.tag_ids },
                )
            }, tone = BtnTone.DANGER)
            Button("保存", TagSaveClick(row, scope, saving, errors, message, close, nav), busy = saving.value)
        }
    }
    // The dialog sits outside the Sheet, so it is composed even when no tag is being edited; the
    // ?: 0 fallbacks cover that hidden, null case.
    val target = nav.tagDelete
    CenterDialog(
        target != null, "删除标签「${target?.name.orEmpty()}」？",
        "${target?.used ?: 0} 笔账单、${target?.accounts ?: 0} 个账户、${target?.categories ?: 0} 个分类用到它，删除后从这些地方移除。",
        { nav.tagDelete = null },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            Button("取消", { nav.tagDelete = null }, tone = BtnTone.GHOST)
            Button("删除标签", {
                val t = target ?: return@Button
                scope.launch {
                    val result = Store.removeTag(t.id)
                    // The dialog closes on both outcomes, but only success also closes the edit
                    // sheet. An empty failure message falls back to a generic one.
                    nav.tagDelete = null
                    if (result is Mutation.Failed) nav.say(result.message.ifEmpty { "删除失败" }, ToastTone.DANGER)
                    else { nav.tagEdit = null; nav.say("已删除标签「${t.name}」", ToastTone.SUCCESS) }
                }
            }, tone = BtnTone.DANGER)
        }
    }
}
