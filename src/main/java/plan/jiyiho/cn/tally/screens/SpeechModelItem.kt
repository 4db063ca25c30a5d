package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

/**
 * Lazy-list item body: the speech model manager in its own section.
 */
@Composable
internal fun SpeechModelItem(nav: Nav) {
    SettingsSection("语音模型") { SpeechModelManager(nav) }
}
