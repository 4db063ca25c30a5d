/*
 * Maps category and tag edits onto Store mutations and wraps each outcome as an ApiResult. Every
 * write goes through written, which turns a failed mutation into an Err with its message. Any
 * other result reads the row back from Store, and the read-back row, not the input, is what
 * callers receive. Reordering is the one call that returns the full category list, or null.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store

/** 分类与标签的改动，写进本机账本（没有服务器）。结果是写入后的行，失败带原因。 */
object ApiRepo {
    // Marks an updateCategory argument that was not given, so a null parent still means top level.
    private const val UNCHANGED = "\u0000"

    suspend fun createCategory(input: CategoryDraftInput): ApiResult<Category> {
        // Siblings are categories with the same parent and the same type.
        val siblings = Store.categories.filter { it.parent_id == input.parentId && it.type == input.type }
        // sort_order is one past the highest sibling's. Example: siblings 0, 1, 4 give 5, and no
        // siblings give -1 + 1 = 0.
        val row = Category(
            id = Store.newId(),
            name = input.name,
            type = input.type,
            parent_id = input.parentId,
            icon = input.icon,
            color = input.color,
            sort_order = (siblings.maxOfOrNull { it.sort_order } ?: -1) + 1,
            is_system = false,
            archived_at = null,
            tag_ids = input.tagIds,
        )
        return written(Store.upsertCategory(row)) { category(row.id) }
    }

    /**
     * A null name, type, icon, color or tagIds keeps the current value. parentId uses the marker
     * instead, so an explicit null moves the category to the top level.
     */
    suspend fun updateCategory(
        id: String,
        name: String? = null,
        type: String? = null,
        icon: String? = null,
        color: String? = null,
        parentId: String? = UNCHANGED,
        tagIds: List<String>? = null,
    ): ApiResult<Category> {
        // An unknown id fails before anything is written.
        val current = category(id) ?: return ApiResult.Err(ApiError("这个分类已经不在了"))
        val row = current.copy(
            name = name ?: current.name,
            type = type ?: current.type,
            icon = icon ?: current.icon,
            color = color ?: current.color,
            parent_id = if (parentId == UNCHANGED) current.parent_id else parentId,
            tag_ids = tagIds ?: current.tag_ids,
        )
        return written(Store.upsertCategory(row)) { category(id) }
    }

    suspend fun setCategoryArchived(id: String, archived: Boolean): ApiResult<Category> =
        written(Store.setCategoryArchived(id, archived)) { category(id) }

    suspend fun deleteCategory(id: String): ApiResult<Unit> =
        written(Store.deleteCategory(id)) { Unit }

    /** 同级上移（"up"）或下移（"down"）一位；成功时返回全部分类，失败为 null。 */
    suspend fun reorderCategory(id: String, direction: String): List<Category>? =
        (Store.moveCategory(id, up = direction == "up") as? Mutation.Ok)?.let { Store.categories }

    suspend fun createTag(name: String): ApiResult<Tag> {
        // The colour is chosen from the tags that already exist.
        val tag = Tag(id = Store.newId(), name = name, color = nextTagColor(Store.tags))
        return written(Store.upsertTag(tag)) { Store.tags.firstOrNull { it.id == tag.id } }
    }

    /** 分类的默认标签；分类不在时为 null。 */
    fun fetchCategoryDefaultTags(id: String): List<String>? = category(id)?.tag_ids

    private fun category(id: String): Category? = Store.categories.firstOrNull { it.id == id }

    /**
     * Every non-Failed result counts as written. If the row cannot be found afterwards, an Err is
     * returned even though the write went through.
     */
    private inline fun <T> written(result: Mutation, row: () -> T?): ApiResult<T> = when (result) {
        is Mutation.Failed -> ApiResult.Err(ApiError(result.message))
        else -> row()?.let { ApiResult.Ok(it) } ?: ApiResult.Err(ApiError("保存后没有找到这一行"))
    }
}

/** 新分类的字段。 */
data class CategoryDraftInput(
    val name: String,
    val type: String,
    val icon: String,
    val color: String,
    val parentId: String?,
    val tagIds: List<String> = emptyList(),
)

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(val error: ApiError) : ApiResult<Nothing>
}

data class ApiError(val message: String)
