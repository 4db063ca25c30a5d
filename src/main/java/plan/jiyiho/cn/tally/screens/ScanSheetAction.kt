/*
 * A no-argument callback object that sets nav.scanSheet to true when invoked.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

class ScanSheetAction(private val nav: Nav) : () -> Unit {
    override fun invoke() { nav.scanSheet = true }
}
