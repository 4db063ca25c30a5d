/*
 * Renders a model card as a lazy-list item and wires its actions: download passes straight
 * through, import opens a file picker, and the last action leaves AI entry for the manual add
 * screen.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.AiModelSpec
import plan.jiyiho.cn.tally.ai.AiModelState
import plan.jiyiho.cn.tally.core.EntryModeSetting

// model card: download, import from a file, or switch to manual entry
@Composable
internal fun LazyItemScope.ModelCardItem(
    model: AiModelState,
    totalRamBytes: Long,
    onDownload: (AiModelSpec) -> Unit,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    nav: Nav,
) {
    ModelCard(model, totalRamBytes,
        onDownload,
        { picker.launch(arrayOf("*/*")) },
        {
            // The stored setting and nav.aiEntry are both cleared before openAdd, so they agree
            // when it runs.
            EntryModeSetting.set(context, false)
            nav.aiEntry = false
            nav.openAdd()
        })
}
