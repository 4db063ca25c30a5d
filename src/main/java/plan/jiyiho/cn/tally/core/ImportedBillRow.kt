package plan.jiyiho.cn.tally.core

/** 导入账单解析出的一行。 */
data class ImportedBillRow(
    val external_id: String,
    val type: String,
    val amount_minor: Long,
    val occurred_at: Long,
    val merchant: String,
    val description: String,
    val payment_method: String,
    val source: ImportSource,
    /** 平台原始分类 */
    val platform_category: String = "",
)
