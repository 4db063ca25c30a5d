/*
 * Wraps entrySheetCreateTagInline in a no-argument callback; the state holders are captured as
 * objects, so each call passes the live holders rather than snapshots.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav

internal fun createTagAction(
    nav: Nav,
    scope: CoroutineScope,
    newTagName: MutableState<String>,
    newTagBusy: MutableState<Boolean>,
    tagIds: MutableState<List<String>>,
): () -> Unit =
    { entrySheetCreateTagInline(nav, scope, newTagName, newTagBusy, tagIds) }
