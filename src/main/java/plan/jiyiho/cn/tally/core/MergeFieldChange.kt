package plan.jiyiho.cn.tally.core

/**
 * 两端修改了字段值的一条变更。
 * [localText]/[remoteText] 为本机 / 远端两侧的展示文本。
 */
data class MergeFieldChange(
    val key: String,
    val label: String,
    val localText: String,
    val remoteText: String,
)
