package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Category

/** 分类树里的一行。 */
internal class TreeEntry(val category: Category)
