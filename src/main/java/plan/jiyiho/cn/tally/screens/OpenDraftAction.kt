/*
 * Click handler that passes the bubble's draft to nav.openAiDraft.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

// 点开这条草稿：交给 nav 打开。
private class OpenDraftAction(
    private val nav: Nav,
    private val item: AiChatItem,
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless item is a Draft.
        nav.openAiDraft((item as AiChatItem.Draft).draft)
    }
}
