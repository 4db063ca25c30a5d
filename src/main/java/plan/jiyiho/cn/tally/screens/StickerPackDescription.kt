/*
 * Semantics block that sets a translated accessibility description; as an object, one instance is
 * shared by every caller.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import plan.jiyiho.cn.tally.core.I18n

internal object StickerPackDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(s: SemanticsPropertyReceiver) {
        s.contentDescription = I18n.translate("表情包")
    }
}
