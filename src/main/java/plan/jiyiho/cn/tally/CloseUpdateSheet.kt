package plan.jiyiho.cn.tally

/** 关闭升级底板。*/
internal fun closeUpdateSheet(nav: Nav): () -> Unit = { nav.updateSheet = false }
