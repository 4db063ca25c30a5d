package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.CollapsibleCard

/** 设置页的一个分组:可折叠卡片,折叠态按标题记住。 */
@Composable
fun SettingsSection(title: String, defaultExpanded: Boolean = true, content: @Composable () -> Unit) {
    CollapsibleCard(id = "settings.$title", title = title, defaultExpanded = defaultExpanded, content = content)
}
