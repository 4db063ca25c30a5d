package plan.jiyiho.cn.tally.ui

/**
 * 顶栏的一个按钮。
 *
 * @param active 按钮是否处于激活态。
 */
data class TopBarAction(
    val icon: String,
    val label: String,
    val active: Boolean = false,
    val onClick: () -> Unit,
)
