/*
 * Holds the fixed catalog of downloadable GGUF model specs. Each spec gives a file name, an
 * expected byte size, three host URLs for the same file, a 4096-token context and a minimum device
 * RAM. The list all keeps the order standard, light, large, and byId searches it in that order.
 */
package plan.jiyiho.cn.tally.ai

object AiModels {
    private const val MB = 1024L * 1024

    private const val GB = 1024L * MB

    /**
     * The 1107409472-byte file is about 1056 MiB, and the spec asks for 3355443200 bytes (3200
     * MiB) of RAM.
     */
    val standard = AiModelSpec(
        id = "",
        title = "Qwen3 1.7B",
        fileName = "qwen3-1.7b-q4_k_m.gguf",
        sizeBytes = 1107409472L,
        sha256 = "",
        urls = listOf(
            "https://modelscope.cn/models/unsloth/Qwen3-1.7B-GGUF/resolve/master/Qwen3-1.7B-Q4_K_M.gguf",
            "https://hf-mirror.com/unsloth/Qwen3-1.7B-GGUF/resolve/main/Qwen3-1.7B-Q4_K_M.gguf",
            "https://huggingface.co/unsloth/Qwen3-1.7B-GGUF/resolve/main/Qwen3-1.7B-Q4_K_M.gguf",
        ),
        contextTokens = 4096,
        minRamBytes = 3355443200L,
        note = "",
    )

    /**
     * At 396705472 bytes (about 378 MiB), the file is under half the size of standard's, and the
     * spec needs 1800 MiB of RAM.
     */
    val light = AiModelSpec(
        id = "",
        title = "Qwen3 0.6B",
        fileName = "qwen3-0.6b-q4_k_m.gguf",
        sizeBytes = 396705472L,
        sha256 = "",
        urls = listOf(
            "https://modelscope.cn/models/unsloth/Qwen3-0.6B-GGUF/resolve/master/Qwen3-0.6B-Q4_K_M.gguf",
            "https://hf-mirror.com/unsloth/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q4_K_M.gguf",
            "https://huggingface.co/unsloth/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q4_K_M.gguf",
        ),
        contextTokens = 4096,
        minRamBytes = 1887436800L,
        note = "轻量：下载更快，适合内存较小的手机",
    )

    /**
     * The minRamBytes value 6442450944 equals exactly 6 * GB, the highest of the three specs.
     */
    val large = AiModelSpec(
        id = "qwen3-4b-instruct-2507-q4km",
        title = "Qwen3 4B Instruct",
        fileName = "qwen3-4b-instruct-2507-q4_k_m.gguf",
        sizeBytes = 2497281120L,
        sha256 = "",
        urls = listOf(
            "https://modelscope.cn/models/unsloth/Qwen3-4B-Instruct-2507-GGUF/resolve/master/Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
            "https://hf-mirror.com/unsloth/Qwen3-4B-Instruct-2507-GGUF/resolve/main/Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
            "https://huggingface.co/unsloth/Qwen3-4B-Instruct-2507-GGUF/resolve/main/Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
        ),
        contextTokens = 4096,
        minRamBytes = 6442450944L,
        note = "",
        false,
    )

    val all: List<AiModelSpec> = listOf(standard, light, large)

    /**
     * Returns the first spec in all whose id equals the argument, so an earlier entry wins when
     * ids repeat. Every id here is a non-null literal, so a null or unknown id gives null.
     */
    fun byId(id: String?): AiModelSpec? = all.firstOrNull { it.id == id }
}
