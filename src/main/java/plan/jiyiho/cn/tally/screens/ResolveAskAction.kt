/*
 * Handler for picking a follow-up option. It pairs the owning draft with this Ask item in a
 * PendingAsk and passes that to resolveAsk with the chosen option.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiFollowUpOption

// 点选追问选项：用所属草稿和这条追问组成 PendingAsk，交给 resolveAsk。
internal class ResolveAskAction(
    private val owner: AiChatItem.Draft,
    private val item: AiChatItem,
) : (AiFollowUpOption) -> Unit {
    override fun invoke(option: AiFollowUpOption) {
        // Throws ClassCastException unless item is an Ask.
        resolveAsk(PendingAsk(owner, item as AiChatItem.Ask), option)
    }
}
