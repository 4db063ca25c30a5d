package plan.jiyiho.cn.tally.screens

// 保存导入来源
internal data class PendingImport(
    val name: String,
    val bytes: ByteArray,
    val container: Boolean,
)
