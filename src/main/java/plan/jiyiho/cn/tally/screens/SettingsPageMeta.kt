package plan.jiyiho.cn.tally.screens

/**
 * Title and subtitle text for a settings page.
 */
internal data class SettingsPageMeta(val title: String, val subtitle: String)
