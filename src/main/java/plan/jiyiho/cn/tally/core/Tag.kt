/*
 * A tag with an identifier, a display name and a color kept as a string.
 */
package plan.jiyiho.cn.tally.core

data class Tag(val id: String, val name: String, val color: String)
