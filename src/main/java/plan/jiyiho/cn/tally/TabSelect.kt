package plan.jiyiho.cn.tally

/** Tab bar 点击 → 切到对应 tab。*/
internal fun tabSelect(nav: Nav): (Int) -> Unit = { i ->
    nav.go(Nav.Tab.values()[i])
}
