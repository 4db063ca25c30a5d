package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

/**
 * Lazy-list item body: the vision model manager in its own section.
 */
@Composable
internal fun VisionModelItem(nav: Nav) {
    SettingsSection("看图模型") { VisionModelManager(nav) }
}
