package plan.jiyiho.cn.tally.ai

/** 导入时的分类选择结果。 */
data class ImportCategoryChoice(
    val categoryId: String,
    val categoryPath: String,
    val source: ImportCategorySource,
)
