/*
 * Click callback object that calls Privacy.toggle on each invocation.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.Privacy

internal object PrivacyEyeToggle : () -> Unit {
    override fun invoke() {
        Privacy.toggle()
    }
}
