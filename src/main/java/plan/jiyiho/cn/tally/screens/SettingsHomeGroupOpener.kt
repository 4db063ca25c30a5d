/*
 * Binds one group's page to the open-group callback, so a caller supplies only the on-screen
 * bounds of the tapped card.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.geometry.Rect
import plan.jiyiho.cn.tally.Nav

internal class SettingsHomeGroupOpener(
    private val onOpenGroup: (Nav.SettingsPage, Rect) -> Unit,
    private val group: SettingsGroupInfo
) : (Rect) -> Unit {
    override operator fun invoke(bounds: Rect) {
        onOpenGroup(group.page, bounds)
    }
}
