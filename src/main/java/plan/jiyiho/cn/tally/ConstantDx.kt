package plan.jiyiho.cn.tally

/** Ignores the input and always yields [dx]. */
private fun constantDx(dx: Int): (Int) -> Int = { dx }
