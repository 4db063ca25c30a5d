/*
 * Returns the message of the first failing check, or null. Names are compared trimmed, and selfId
 * is skipped, so a tag can keep its own name when renamed.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Tag

/** 标签名的校验:非空、不超过 [TAG_NAME_LIMIT] 个字符、不与其他标签重名;通过时返回 null。 */
internal fun validateTagName(name: String, tags: List<Tag>, selfId: String?): String? {
    val trimmed = name.trim()
    return when {
        trimmed.isEmpty() -> "请填写标签名"
        trimmed.length > TAG_NAME_LIMIT -> "标签最多 $TAG_NAME_LIMIT 个字符"
        tags.any { it.id != selfId && it.name.trim() == trimmed } -> "已有同名标签"
        else -> null
    }
}
