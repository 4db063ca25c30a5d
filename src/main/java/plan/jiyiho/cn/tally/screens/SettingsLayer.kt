/*
 * A settings layer is either the search view or one specific settings page.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal sealed interface SettingsLayer {
    object Search : SettingsLayer

    data class Page(val page: Nav.SettingsPage) : SettingsLayer
}
