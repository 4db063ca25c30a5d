package plan.jiyiho.cn.tally.core

/**
 * 交易的导入身份。有 import_meta 的交易是「导入来的」。
 */
data class ImportMeta(
    /** 批次 id。 */
    val batch_id: String,
    /** 用户可见批次名。 */
    val batch_name: String,
    /** ImportSource 之一。 */
    val source: String,
    /** 跨导入去重键。 */
    val external_id: String,
    val imported_at: Long,
)
