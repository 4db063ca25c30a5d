/*
 * Composable name input for the tag being edited, bound to the shared form and errors state. Each
 * edit writes a copied tag into form and clears the whole errors map, so a colour error also goes
 * away once the user types.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.ui.Input

internal class TagNameField(
    private val row: Tag,
    private val form: MutableState<Tag?>,
    private val errors: MutableState<Map<String, String?>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val name = row.name
        // Remembered per row, so a new lambda is built whenever the form supplies a new Tag.
        val onNameChange =
            remember(row) {
                { newName: String ->
                    form.value = row.copy(name = newName)
                    errors.value = emptyMap()
                    Unit
                }
            }
        // Length is capped at TAG_NAME_LIMIT with a visible counter. Only the "name" error key
        // turns the field red.
        Input(
            value = name,
            onValueChange = onNameChange,
            maxLength = TAG_NAME_LIMIT,
            showCount = true,
            isError = errors.value["name"] != null,
        )
    }
}
