/*
 * Keeps the AI chat screen's in-memory state as Compose snapshot state: one chat timeline per
 * mode, plus one last-draft slot shared by all modes. Every change builds a new list and assigns
 * it through store, so observers of the matching list see each update. Methods that take a target
 * mode write to that mode even when it is not current, while the draft and ask methods act only on
 * the current mode. Ask rows point to their draft card by id, and history pairs each reply with
 * the user-side item just before it.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.tally.ai.AiEntryDraft
import plan.jiyiho.cn.tally.ai.AiFollowUpField
import plan.jiyiho.cn.tally.ai.AiFollowUpQuestion
import plan.jiyiho.cn.tally.ai.AiMode

/**
 * AI 聊天三种模式的会话内内存。每个模式各自一份（互不覆盖），不写库。
 */
object AiEntrySession {
    /** 当前所处模式 */
    var mode by mutableStateOf(AiMode.ENTRY)
        private set

    /**
     * Each list is replaced as a whole and never changed in place, so every edit counts as a state
     * write.
     */
    private var entryItems by mutableStateOf<List<AiChatItem>>(emptyList())
    private var insightItems by mutableStateOf<List<AiChatItem>>(emptyList())
    private var companionItems by mutableStateOf<List<AiChatItem>>(emptyList())

    /** 最近一笔 AI 草稿 */
    var lastDraft by mutableStateOf<AiEntryDraft?>(null)
        /**
         * Shared across modes, but clear and restore set it only when the mode is ENTRY.
         */
        private set

    /** 当前模式的时间线 */
    val items: List<AiChatItem> get() = itemsFor(mode)

    // ---- 模式切换 ----

    fun switchTo(next: AiMode) { mode = next }

    private fun itemsFor(target: AiMode): List<AiChatItem> = when (target) {
        AiMode.ENTRY -> entryItems
        AiMode.INSIGHT -> insightItems
        AiMode.COMPANION -> companionItems
    }

    private fun store(target: AiMode, next: List<AiChatItem>) {
        when (target) {
            AiMode.ENTRY -> entryItems = next
            AiMode.INSIGHT -> insightItems = next
            AiMode.COMPANION -> companionItems = next
        }
    }

    // ---- 通用时间线 ----

    fun add(item: AiChatItem) = store(mode, items + item)
    /**
     * Appends to the given mode's list without switching mode, so a caller can keep writing to a
     * mode the user has left.
     */
    fun addIn(target: AiMode, item: AiChatItem) = store(target, itemsFor(target) + item)

    /** 新建一条空 Reply，返回其 id */
    fun startReply(target: AiMode): Long {
        val id = AiChatItem.newId()
        // The reply starts empty, and the caller fills it in later with updateReply using the
        // returned id.
        addIn(target, AiChatItem.Reply("", id))
        return id
    }

    /** 覆盖某条 Reply 的全文 */
    fun updateReply(target: AiMode, id: Long, text: String) {
        // Replaces the text rather than appending to it. An unknown id leaves the list as it was.
        store(target, itemsFor(target).map { if (it is AiChatItem.Reply && it.id == id) it.copy(text = text) else it })
    }

    /** 删除某条 */
    fun dropItem(target: AiMode, id: Long) {
        // Matches items of any kind by id.
        store(target, itemsFor(target).filterNot { it.id == id })
    }

    /** 给某张图片气泡补上描述（空白描述忽略） */
    fun describeShot(target: AiMode, id: Long, description: String) {
        if (description.isBlank()) return
        store(target, itemsFor(target).map {
            if (it is AiChatItem.Shot && it.id == id) it.copy(description = description) else it
        })
    }

    /** 最近几轮问答配对（用户问 → AI 答，短答） */
    fun history(target: AiMode): List<Pair<String, String>> {
        val pairs = ArrayList<Pair<String, String>>()
        var lastUser: String? = null
        for (item in itemsFor(target)) {
            // Any user-side item overwrites lastUser, so only the last one before a reply is
            // paired with it.
            when (item) {
                is AiChatItem.User -> lastUser = item.text
                is AiChatItem.Sticker -> lastUser = "（我发了一个表情包：${item.sticker.label}）"
                is AiChatItem.Shot -> lastUser = buildString {
                    append("（我发了一张图片")
                    val d = item.description.trim()
                    if (d.isNotEmpty()) append("：").append(d)
                    append("）")
                }
                is AiChatItem.Reply -> {
                    val q = lastUser
                    if (q != null && item.text.isNotBlank())
                        pairs.add(q.take(180) to item.text.take(220))
                    // A blank reply still uses up the pending question, so that question never
                    // appears in history.
                    lastUser = null
                }
                else -> {}
            }
        }
        // 从最近一轮往前累计，限制条数与总字数
        // 陪伴模式最多6轮/900字，其余模式3轮/260字
        val maxChars = if (target == AiMode.COMPANION) 900 else 260
        val maxRounds = if (target == AiMode.COMPANION) 6 else 3
        val out = ArrayDeque<Pair<String, String>>()
        var used = 0
        // Walks from newest to oldest and adds each pair at the front, which keeps the result in
        // chronological order. For example, with pairs costing 100, 150 and 50 characters (oldest
        // to newest) and a 260 limit, 50 and then 150 fit (200 in total), but 100 more would reach
        // 300. The result is the last two pairs.
        for (p in pairs.asReversed()) {
            if (out.size >= maxRounds) break
            val cost = p.first.length + p.second.length
            // The newest pair is always kept, even when it alone is over budget (up to 180+220=400
            // characters).
            if (out.isNotEmpty() && used + cost > maxChars) break
            out.addFirst(p)
            used += cost
        }
        return out.toList()
    }

    /** 取当前模式完整快照 */
    fun snapshot() = Snapshot(mode, itemsFor(mode), lastDraft)

    /** 整块替换（入账模式同时恢复最近草稿） */
    fun restore(snapshot: Snapshot) {
        // Writes into the snapshot's mode without switching the current mode.
        store(snapshot.mode, snapshot.items)
        if (snapshot.mode == AiMode.ENTRY) lastDraft = snapshot.lastDraft
    }

    // ---- 草稿卡 ----

    fun remember(draft: AiEntryDraft) { lastDraft = draft }

    /** 追加一张草稿卡；可选紧跟一条提问按钮行 */
    fun addDraft(draft: AiEntryDraft, ask: AiFollowUpQuestion?) {
        val card = AiChatItem.Draft(draft)
        // 新一轮开始：把之前的提问全部标记为已答
        val repaired = itemsFor(mode).map {
            if (it is AiChatItem.Ask && !it.answered) it.copy(answered = true) else it
        }
        // The new ask holds the card id, which links it to this card.
        val tail = listOfNotNull(ask?.let { AiChatItem.Ask(card.id, it) })
        store(mode, repaired + card + tail)
        lastDraft = draft
    }

    /** 把某张草稿卡换成新版本 */
    fun replaceDraft(id: Long, draft: AiEntryDraft, skipped: Set<AiFollowUpField>) {
        store(mode, itemsFor(mode).map {
            if (it is AiChatItem.Draft && it.id == id) it.copy(draft = draft, skipped = skipped) else it
        })
        lastDraft = draft
    }

    /** 把某条提问按钮行标记为已答 */
    fun answerAsk(id: Long) {
        store(mode, itemsFor(mode).map { if (it is AiChatItem.Ask && it.id == id) it.copy(answered = true) else it })
    }

    /** 最新未答提问及其所属草稿卡 */
    fun pendingAsk(): PendingAsk? {
        // Takes the newest open ask. It returns null if the ask's card is no longer in the list.
        val ask = items.asReversed()
            .firstOrNull { it is AiChatItem.Ask && !it.answered } as? AiChatItem.Ask ?: return null
        val card = items.firstOrNull { it is AiChatItem.Draft && it.id == ask.draftId } as? AiChatItem.Draft
            ?: return null
        // 已确认的草稿卡不返回提问
        if (card.confirmed) return null
        return PendingAsk(card, ask)
    }

    /** 标记某张草稿卡已写入账本：挂上 txId；其弹出的提问一并作答 */
    fun markConfirmed(draft: AiEntryDraft, txId: String) {
        // Finds the card by draft equality, using the first unconfirmed match. If nothing matches,
        // id stays null and nothing changes.
        val id = items.firstOrNull { it is AiChatItem.Draft && !it.confirmed && it.draft == draft }
            ?.let { (it as AiChatItem.Draft).id }
        store(mode, itemsFor(mode).map {
            when {
                it is AiChatItem.Draft && id != null && it.id == id -> it.copy(confirmed = true, txId = txId)
                it is AiChatItem.Ask && id != null && it.draftId == id -> it.copy(answered = true)
                else -> it
            }
        })
    }

    /** 把对应 txId 的草稿卡置回未确认并清除 txId */
    fun markUnconfirmed(txId: String) {
        store(mode, itemsFor(mode).map {
            // Resets every card that carries this txId.
            if (it is AiChatItem.Draft && it.txId == txId) it.copy(confirmed = false, txId = null) else it
        })
    }

    fun clear() {
        // Empties only the current mode's timeline.
        store(mode, emptyList())
        if (mode == AiMode.ENTRY) lastDraft = null
    }

    /**
     * Holds one mode's timeline together with the shared last draft.
     */
    data class Snapshot(
        val mode: AiMode,
        val items: List<AiChatItem>,
        val lastDraft: AiEntryDraft?
    )

}
