/*
 * Lists the possible local speech model states; download progress and the failure message are
 * carried as payloads.
 */
package plan.jiyiho.cn.tally.ai

/** 语音模型的本地状态。 */
sealed interface SpeechModelState {
    data object Absent : SpeechModelState
    data class Downloading(val received: Long, val total: Long) : SpeechModelState
    data object Verifying : SpeechModelState
    data object Ready : SpeechModelState
    data class Failed(val message: String) : SpeechModelState
}
