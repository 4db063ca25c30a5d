package plan.jiyiho.cn.tally.screens

/** 拖拽时的分组块：锚点、所含行及其 top/height。 */
internal class DragBlock(val anchorId: String, val rows: List<TreeEntry>, val top: Float, val height: Float)
