/*
 * A no-argument callback that sets nav.templateSheet to true.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal data class TemplateSheetAction(val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.templateSheet = true
    }
}
