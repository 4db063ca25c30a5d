package plan.jiyiho.cn.tally.core

/** One category slice within a tag. */
data class TagCategorySlice(
    val category_id: String,
    val name: String,
    val icon: String,
    val color: String,
    val amount_minor: Long,
    val count: Int,
)
