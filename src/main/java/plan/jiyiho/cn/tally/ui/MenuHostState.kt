package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Host-level handle for the overlay pop-up menu; [spec] is the menu currently shown, or null.
 */
class MenuHostState {
    internal var spec: MenuSpec? by mutableStateOf(null)

    fun show(spec: MenuSpec) {
        this.spec = spec
    }

    fun dismiss() {
        spec = null
    }

    /**
     * Same effect as dismiss, but callable only within the module.
     */
    internal fun clear() {
        spec = null
    }
}
