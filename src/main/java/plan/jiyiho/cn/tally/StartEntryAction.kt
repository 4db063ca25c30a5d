package plan.jiyiho.cn.tally

/** 开启记账。*/
internal fun startEntryAction(nav: Nav): () -> Unit = { nav.startEntry() }
