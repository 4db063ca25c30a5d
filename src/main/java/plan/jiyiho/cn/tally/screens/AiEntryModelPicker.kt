package plan.jiyiho.cn.tally.screens

import android.net.Uri

import plan.jiyiho.cn.tally.ai.AiModelStore

/** Imports the picked model file through [AiModelStore]. */
internal object AiEntryModelPicker : (Uri?) -> Unit {

    /**
     * A null uri means the picker was cancelled, so nothing is imported.
     */
    override fun invoke(uri: Uri?) {
        uri?.let(AiModelStore::importFrom)
    }
}
