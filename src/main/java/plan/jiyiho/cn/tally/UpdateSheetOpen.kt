package plan.jiyiho.cn.tally

/** 打开升级底板。*/
internal fun updateSheetOpen(nav: Nav): () -> Unit = { nav.updateSheet = true }
