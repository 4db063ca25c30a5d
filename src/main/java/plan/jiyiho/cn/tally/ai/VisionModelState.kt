/*
 * Models the vision model's lifecycle: absent, downloading or importing with byte counts,
 * verifying a named file, ready with model and mmproj sizes, or failed.
 */
package plan.jiyiho.cn.tally.ai

sealed interface VisionModelState {
    data object Absent : VisionModelState
    data class Downloading(val received: Long, val total: Long) : VisionModelState
    data class Verifying(val fileName: String) : VisionModelState
    data class Ready(val modelBytes: Long, val mmprojBytes: Long) : VisionModelState
    data class Failed(val message: String) : VisionModelState
    data class Importing(val role: VisionFileRole, val received: Long, val total: Long) : VisionModelState
}
