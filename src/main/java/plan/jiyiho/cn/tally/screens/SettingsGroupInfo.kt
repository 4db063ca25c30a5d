/*
 * Holds the page, icon text, title and description for one settings group.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal data class SettingsGroupInfo(
    val page: Nav.SettingsPage,
    val icon: String,
    val title: String,
    val desc: String,
)
