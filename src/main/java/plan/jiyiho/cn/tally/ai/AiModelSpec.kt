package plan.jiyiho.cn.tally.ai

/** A downloadable, on-device chat model. */
data class AiModelSpec(
    val id: String,
    val title: String,
    val fileName: String,
    val sizeBytes: Long,
    /** Expected SHA-256 digest of the file. */
    val sha256: String,
    /** Download locations for the file. */
    val urls: List<String>,
    /** Engine context window to allocate. */
    val contextTokens: Int,
    /** Minimum total RAM recommended for this model. */
    val minRamBytes: Long,
    val note: String,
    /** Whether the model precedes the answer with a <think>…</think> block. */
    val hasThinkBlock: Boolean = true,
)
