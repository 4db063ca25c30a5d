package plan.jiyiho.cn.tally.screens

/** 从首页快速记账时带给记账入口的预填:默认账户与类型。 */
data class NavPayload(val accountId: String, val kind: String)
