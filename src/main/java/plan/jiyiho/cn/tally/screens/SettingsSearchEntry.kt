/*
 * Links a title, subtitle and optional keywords to the settings page they describe.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal data class SettingsSearchEntry(
    val page: Nav.SettingsPage,
    val title: String,
    val sub: String,
    val keywords: String = "",
)
