/*
 * Holds one category record, optionally under a parent via parent_id, with default tag ids.
 */
package plan.jiyiho.cn.tally.core

data class Category(
    val id: String,
    val name: String,
    val type: String,
    val parent_id: String?,
    val icon: String,
    val color: String,
    val sort_order: Int,
    val is_system: Boolean,
    val archived_at: Long?,
    /** 该分类的默认标签 id 列表。 */
    val tag_ids: List<String> = emptyList(),
) {
    /**
     * Any non-null timestamp, including zero, counts as archived.
     */
    val archived: Boolean get() = archived_at != null
}
