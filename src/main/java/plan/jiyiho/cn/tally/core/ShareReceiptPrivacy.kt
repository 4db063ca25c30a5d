package plan.jiyiho.cn.tally.core

/** 分享小票的隐私开关：隐藏明细、隐藏金额。 */
data class ShareReceiptPrivacy(val hideDetail: Boolean = false, val hideAmount: Boolean = false)
