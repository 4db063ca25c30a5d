/*
 * Picks a category for one imported bill by trying four steps in order: the platform's own
 * category hint, keyword inference over the bill's text, the user's default, and then the first
 * active category. The candidates are unarchived categories of the bill's type, ordered by
 * sort_order and then by id. Each result carries the category's display path and the step that
 * produced it. The result is null when the type is neither expense nor income, or when there are
 * no candidates.
 */
package plan.jiyiho.cn.tally.ai

import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.ImportedBillRow
import plan.jiyiho.cn.tally.core.displayCategoryPath
import plan.jiyiho.cn.tally.notify.AutoCategory

/** 按平台原始字段和本地名称规则选导入分类。 */
object ImportCategory {
    /**
     * Converts a null merchant to an empty string, and also treats the placeholder merchant "导入账单"
     * as empty so it cannot affect inference.
     */
    fun choose(
        row: ImportedBillRow,
        all: List<Category>,
        defaultId: String?,
    ): ImportCategoryChoice? = choose(
        type = row.type,
        platformCategory = row.platform_category,
        merchant = row.merchant?.takeIf { it != "导入账单" }.orEmpty(),
        description = row.description,
        all = all,
        defaultId = defaultId,
    )

    fun choose(
        type: String,
        platformCategory: String,
        merchant: String,
        description: String,
        all: List<Category>,
        defaultId: String?,
    ): ImportCategoryChoice? {
        if (type != "expense" && type != "income") return null
        val list = all.filter { it.archived_at == null && it.type == type }
            .sortedWith(compareBy({ it.sort_order }, { it.id }))
        if (list.isEmpty()) return null

        // 先信平台原始分类；如果原始分类没有命中，再用名称做关键词兜底。
        AutoCategory.platformHint(type, platformCategory)?.let {
            // The hint can name an archived category or a child category, so it is mapped to an
            // active category of the same type, or to its nearest such ancestor.
            resolveActive(all, list, it)?.let { category ->
                return choice(category, all, ImportCategorySource.PLATFORM)
            }
        }
        // Example: platformCategory "餐饮", merchant "" and description " 午饭 " join to "餐饮 午饭".
        val text = listOf(platformCategory, merchant, description)
            .map(String::trim)
            .filter { it.isNotEmpty() && it != "导入账单" }
            .joinToString(" ")
        if (text.isNotEmpty()) {
            AutoCategory.infer("", "", text, type, all)
                ?.let { return choice(it, all, ImportCategorySource.RULE) }
        }
        // 最后退到用户默认分类；如果默认分类也缺失就取第一个未归档分类。
        list.firstOrNull { it.id == defaultId }?.let {
            return choice(it, all, ImportCategorySource.DEFAULT)
        }
        return list.firstOrNull()?.let { choice(it, all, ImportCategorySource.DEFAULT) }
    }

    private fun choice(
        category: Category,
        all: List<Category>,
        source: ImportCategorySource,
    ) = ImportCategoryChoice(category.id, displayCategoryPath(all, category.id), source)

    /**
     * Walks up the parent_id chain. Example: if hint C is inactive and its parent B is archived,
     * but B's parent A is in the list, A is returned.
     */
    private fun resolveActive(
        all: List<Category>,
        list: List<Category>,
        id: String,
    ): Category? {
        list.firstOrNull { it.id == id }?.let { return it }
        // Built from the full list, so the walk can pass through archived parents that are not in
        // the filtered list.
        val byId = all.associateBy { it.id }
        var parentId = byId[id]?.parent_id
        while (parentId != null) {
            list.firstOrNull { it.id == parentId }?.let { return it }
            parentId = byId[parentId]?.parent_id
        }
        return null
    }
}
