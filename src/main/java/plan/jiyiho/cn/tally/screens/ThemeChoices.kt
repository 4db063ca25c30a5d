package plan.jiyiho.cn.tally.screens

/** 主题选项的键,顺序与外观页的「跟随系统 / 浅色 / 深色」一致。 */
internal val themeChoices = listOf("system", "light", "dark")
