/*
 * Shows the auto-entry settings, passing true as their second argument.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

@Composable
internal fun AutoEntryContent(nav: Nav) {
    AutoEntrySettings(nav, true)
}
