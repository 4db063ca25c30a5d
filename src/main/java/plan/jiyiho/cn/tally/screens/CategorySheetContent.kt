/*
 * Renders the tag part of a category editing sheet, with all state owned by the caller through
 * MutableState. Tags inherited from the parent are shown as fixed selected chips. The remaining
 * tags are toggle chips that write a new draft. An inline input creates a tag through Store in a
 * coroutine. On success, it appends that tag to the draft and resets the input, busy and error
 * state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
internal fun CategorySheetContent(
    parentTagIds: List<String>,
    current: CategoryDraft,
    draft: MutableState<CategoryDraft>,
    newTagName: MutableState<String>,
    newTagError: MutableState<String?>,
    newTagBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    openToken: MutableState<Int>,
    scheme: Scheme,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        if (parentTagIds.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
                parentTagIds.forEach { id ->
                    val t = Store.tags.find { it.id == id }
                    // Ids with no matching tag in Store.tags are skipped, and these chips have no
                    // onClick, so inherited tags cannot be toggled off here.
                    if (t != null) Chip(label = t.name, selected = true, dot = settingsHexColor(t.color))
                }
            }
            Muted("上面是父分类带来的默认标签，子分类自动继承。")
        }
        // Inherited tags are excluded from the toggle row. If every tag is inherited, options is
        // empty but Store.tags is not, so neither the row nor the hint appears.
        val options = Store.tags.filter { !parentTagIds.contains(it.id) }
        if (options.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
                // Toggling builds on current.tagIds. For example, [a] with b tapped becomes [a,
                // b], and tapping a then gives [b].
                options.forEach { t ->
                    Chip(label = t.name, selected = current.tagIds.contains(t.id), onClick = {
                        val tagIds = current.tagIds
                        draft.value = current.copy(tagIds = if (tagIds.contains(t.id)) tagIds.filter { it != t.id } else tagIds + t.id)
                    }, dot = settingsHexColor(t.color))
                }
            }
        } else if (Store.tags.isEmpty()) {
            Muted("还没有标签，下面输入名称就能直接建一个。")
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // Any edit clears the previous error, so a rejected name stops showing red as soon as
            // it is changed.
            Input(value = newTagName.value, onValueChange = { newTagName.value = it; newTagError.value = null }, modifier = Modifier.weight(1f), placeholder = "新标签", maxLength = TAG_NAME_LIMIT, isError = newTagError.value != null)
            // A blank name does nothing. The busy check inside the handler stops a second launch
            // even if a click lands before the button disables itself.
            Button(label = if (newTagBusy.value) "…" else "添加", onClick = {
                val name = newTagName.value.trim()
                val nameError = validateTagName(name, Store.tags, null)
                if (name.isNotEmpty() && nameError != null) newTagError.value = nameError
                else if (name.isNotEmpty() && !newTagBusy.value) scope.launch {
                    newTagBusy.value = true
                    val tagId = Store.newId()
                    // The colour is picked from the tag list as it stands before the new tag is
                    // added.
                    when (Store.upsertTag(plan.jiyiho.cn.tally.core.Tag(tagId, name, nextTagColor(Store.tags)))) {
                        is plan.jiyiho.cn.tally.data.Mutation.Failed -> { newTagError.value = "创建失败"; newTagBusy.value = false }
                        is plan.jiyiho.cn.tally.data.Mutation.Ok -> {
                            // This reads draft.value at resume time rather than the captured
                            // current, so toggles made while upsertTag was suspended are kept.
                            val newIds = draft.value.tagIds + tagId
                            openToken.value = openToken.value + 1
                            draft.value = draft.value.copy(tagIds = newIds)
                            newTagName.value = ""
                            newTagError.value = null
                            // Busy is cleared last, once the draft and input have been reset. On
                            // failure it is cleared too, leaving the typed name in place for a
                            // retry.
                            newTagBusy.value = false
                        }
                    }
                }
            }, tone = BtnTone.GHOST, height = 44.dp, enabled = !newTagBusy.value && newTagName.value.trim().isNotEmpty(), busy = newTagBusy.value)
        }
        // The value is copied to a local so the null check smart-casts it for Text.
        val error = newTagError.value
        if (error != null) {
            Text(text = error, color = scheme.expense, fontSize = Type.sm)
        }
    }
}
