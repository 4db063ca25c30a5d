/*
 * Renders the tag section of an account sheet. Tags from Store.tags appear as a horizontally
 * scrolling chip row, with selection read from tagIds, and a tap hands the tag, tagIds and errors
 * to AccountSheetTagToggle. Below, a field and button let the user create a tag: edits go through
 * AccountSheetNewTagChange, and the button passes the shared states, scope and openToken to
 * AccountSheetCreateAccountTag. The caller owns all of these states, so changes to them recompose
 * this view.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

internal class AccountSheetTagsContent(
    private val tagIds: MutableState<List<String>>,
    private val errors: MutableState<Map<String, String>>,
    private val newTagName: MutableState<String>,
    private val newTagError: MutableState<String?>,
    private val newTagBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val openToken: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            // With no tags, the chip row is replaced by a hint pointing at the input below.
            if (Store.tags.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    Store.tags.forEach { tag ->
                        Chip(
                            label = tag.name,
                            selected = tag.id in tagIds.value,
                            onClick = remember(tag) { AccountSheetTagToggle(tag, tagIds, errors) },
                            dot = settingsHexColor(tag.color),
                        )
                    }
                }
            } else {
                Muted("还没有标签，下面输入名称就能直接建一个。")
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Input(
                    value = newTagName.value,
                    onValueChange = remember { AccountSheetNewTagChange(newTagName, newTagError) },
                    modifier = Modifier.weight(1f),
                    placeholder = "新标签",
                    maxLength = TAG_NAME_LIMIT,
                    isError = newTagError.value != null,
                )
                Button(
                    label = if (newTagBusy.value) "…" else "添加",
                    onClick = AccountSheetCreateAccountTag(scope, newTagBusy, newTagName, newTagError, openToken, tagIds),
                    tone = BtnTone.GHOST,
                    height = 44.dp,
                    enabled = !newTagBusy.value && newTagName.value.trim().isNotEmpty(),
                    busy = newTagBusy.value,
                )
            }
            // Uses the same condition as the input's isError, so the red field and the message
            // appear together.
            newTagError.value?.let { err -> Text(err, color = S.expense, fontSize = Type.sm) }
        }
    }
}
