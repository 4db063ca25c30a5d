/*
 * Maps tab index 0 to "expense" and any other index to "income".
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal data class SettingsKindAction(val nav: Nav) : (Int) -> Unit {
    override fun invoke(i: Int) {
        nav.settingsKind = if (i == 0) "expense" else "income"
    }
}
