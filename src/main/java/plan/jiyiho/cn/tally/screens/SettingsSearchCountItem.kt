/*
 * Composable that shows one small tertiary-ink line reporting how many settings search entries
 * matched, taken from the size of the filtered list.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
internal fun SettingsSearchCountItem(
    filtered: List<SettingsSearchEntry>,
    scheme: Scheme,
) {
    // Only the count is dynamic; an empty list still shows the line, with a count of 0.
    val s = "\u627e\u5230 " + filtered.size + " \u9879\u8bbe\u7f6e"
    val inkTertiary = scheme.inkTertiary
    Text(
        s,
        Modifier.fillMaxWidth().padding(0.dp, Space.s1, 0.dp, 0.dp),
        inkTertiary,
        Type.sm,
    )
}
