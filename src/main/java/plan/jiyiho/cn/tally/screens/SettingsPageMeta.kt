package plan.jiyiho.cn.tally.screens

/**
 * Title and subtitle text for a settings page; private to this file.
 */
private data class SettingsPageMeta(val title: String, val subtitle: String)
