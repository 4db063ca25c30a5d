/*
 * Maps a tag id to the first tag's name with that id by linear search, or to a placeholder when no
 * tag matches.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Tag

internal class TagNameLookup(private val tags: List<Tag>) : (String) -> CharSequence {
  override fun invoke(id: String) = tags.firstOrNull { it.id == id }?.name ?: "未知标签"
}
