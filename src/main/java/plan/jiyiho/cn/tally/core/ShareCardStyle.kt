/*
 * Lists the two share card styles and maps a stored key back to a style.
 */
package plan.jiyiho.cn.tally.core

/**
 * 分享卡片样式；[key] 为持久化用的字符串 id，未知 id 回落到 [STANDARD]。
 */
enum class ShareCardStyle(val key: String) {
    STANDARD("standard"),
    VIBRANT("vibrant");

    companion object {
        fun fromKey(key: String?): ShareCardStyle =
            entries.firstOrNull { it.key == key } ?: STANDARD
    }
}
