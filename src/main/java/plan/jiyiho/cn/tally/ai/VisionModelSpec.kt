/*
 * Describes one vision model tier: its two files, context size and minimum RAM.
 */
package plan.jiyiho.cn.tally.ai

/**
 * 一个「看图模型」档位 —— 主模型 gguf + 视觉投影 mmproj，成对使用。
 */
data class VisionModelSpec(
    val id: String,
    val title: String,
    val model: VisionFileSpec,
    val mmproj: VisionFileSpec,
    val contextTokens: Int,
    val minRamBytes: Long,
    val note: String,
) {
    /**
     * Sum of both file sizes, e.g. 4000 + 600 gives 4600.
     */
    val sizeBytes: Long get() = model.sizeBytes + mmproj.sizeBytes
}
