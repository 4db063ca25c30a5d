/*
 * Holds a speech model's file name, expected size, SHA-256 digest and URLs.
 */
package plan.jiyiho.cn.tally.ai

data class SpeechModelSpec(
    val id: String,
    val title: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val urls: List<String>,
)
