package plan.jiyiho.cn.tally.screens

// 保存候选询问信息
data class PendingAsk(
    val draft: AiChatItem.Draft,
    val ask: AiChatItem.Ask,
)
