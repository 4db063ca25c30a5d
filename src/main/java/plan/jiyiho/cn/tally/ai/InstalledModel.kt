package plan.jiyiho.cn.tally.ai

/** 一个已安装的模型文件。 */
data class InstalledModel(
    val fileName: String,
    val title: String,
    val sizeBytes: Long,
    val specId: String?,
)
