package plan.jiyiho.cn.tally.screens

/** 攒钱目标可选的图标,第一个是新目标的默认值。 */
internal val GOAL_ICONS = listOf(
    "target", "gift", "plane", "car", "home", "camera", "phone", "school",
    "heart", "baby", "briefcase", "music", "bike", "award",
)
