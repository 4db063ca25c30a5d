/*
 * Models where an on-device AI model file stands: absent, downloading or importing with byte
 * counts, verifying, ready, or failed.
 */
package plan.jiyiho.cn.tally.ai

sealed interface AiModelState {
    data object Absent : AiModelState
    data class Downloading(val received: Long, val total: Long) : AiModelState
    data class Importing(val received: Long, val total: Long) : AiModelState
    data class Verifying(val fileName: String) : AiModelState
    data class Ready(val model: InstalledModel) : AiModelState
    data class Failed(val message: String) : AiModelState
}
