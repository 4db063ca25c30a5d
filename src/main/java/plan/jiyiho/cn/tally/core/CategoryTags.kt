package plan.jiyiho.cn.tally.core

/** 返选中 [categoryId] 时该铺开的默认标签 id 列表(父的标签在前、子的标签在后,已去重);[categoryId] 在 [categories] 里
 *  没找到时返空列表。parent_id 指向不存在的分类时,当作无父处理。 */
fun categoryDefaultTagIds(categoryId: String, categories: List<Category>): List<String> {
    val cat = categories.firstOrNull { it.id == categoryId } ?: return emptyList()
    val parent = cat.parent_id?.let { pid -> categories.firstOrNull { it.id == pid } }
    val all = (parent?.tag_ids.orEmpty()) + cat.tag_ids
    // distinct keeps first occurrences, so parent [a,b] plus child [b,c] gives [a,b,c].
    return all.distinct()
}
