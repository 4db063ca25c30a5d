package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import plan.jiyiho.cn.tally.ui.Input

/**
 * The note Input — multi-line, at most 300 characters, with the
 * "\u53ef\u9009" placeholder. Shows an error state when `errors` has a "note" entry.
 */
@Composable
internal fun NoteFieldSection(
    note: MutableState<String>,
    errors: MutableState<Map<String, String>>,
) {
    // Unlike the merchant field, editing here never touches errors, so a "note" error stays until
    // other code removes it.
    Input(
        value = note.value,
        onValueChange = { updated ->
            note.value = updated
        },
        placeholder = "\u53ef\u9009",
        maxLength = 300,
        singleLine = false,
        isError = errors.value["note"] != null,
        keyboardType = KeyboardType.Text,
        minLines = 3,
    )
}
