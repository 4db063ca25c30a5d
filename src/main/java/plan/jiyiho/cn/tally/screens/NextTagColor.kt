package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Tag

/** 新标签的颜色:按现有标签数在调色板里轮换。 */
fun nextTagColor(tags: List<Tag>): String = settingsTagPalette[tags.size % settingsTagPalette.size]
