/*
 * Immutable record of one conflicting entity with its display text, field changes and per-side
 * deletion flags, which default to false.
 */
package plan.jiyiho.cn.tally.core

data class MergeConflict(
    val entity: String,
    val id: String,
    val title: String,
    val subtitle: String,
    val fields: List<MergeFieldChange>,
    val localDeleted: Boolean = false,
    val remoteDeleted: Boolean = false
) {
    /**
     * Joins entity and id with a colon; for example entity "tag" and id "7" give "tag:7".
     */
    val key: String get() = "$entity:$id"
    val entityLabel: String get() = mergeEntityLabel(entity)
}
