/*
 * Describes one downloadable file by name, byte size, SHA-256 and URLs.
 */
package plan.jiyiho.cn.tally.ai

data class VisionFileSpec(
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val urls: List<String>,
)
