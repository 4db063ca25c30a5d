package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

/**
 * The LazyItemScope invoke operator lets a lazy list run this as an item body.
 */
class VisionModelItem(private val nav: Nav) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection("看图模型") { VisionModelManager(nav) }
    }
}
