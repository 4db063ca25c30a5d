/*
 * Wraps settings content in a collapsible card whose saved open or closed state is tied to the
 * section title, and spaces its children evenly.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.CollapsibleCard
import plan.jiyiho.cn.tally.ui.theme.Space

/** 设置页的一个分组:可折叠卡片,折叠态按标题记住;内容自上而下排开。 */
@Composable
fun SettingsSection(title: String, defaultExpanded: Boolean = true, content: @Composable () -> Unit) {
    // The id comes from the title alone, so two sections with the same title share one collapsed
    // state.
    CollapsibleCard(id = "settings.$title", title = title, defaultExpanded = defaultExpanded) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) { content() }
    }
}
