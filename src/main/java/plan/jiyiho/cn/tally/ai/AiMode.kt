package plan.jiyiho.cn.tally.ai

import plan.jiyiho.cn.tally.currentAiMode

/** The three answer styles the AI surface offers. */
enum class AiMode(val label: String, val hint: String) {
    ENTRY("记账", "说一句话，整理成一笔账"),
    INSIGHT("洞悉", "分析账本与消费习惯"),
    COMPANION("陪伴", "随便聊聊，像身边的助手");

    /**
     * Shown as the label with an "AI " prefix.
     */
    val title: String get() = "AI $label"

    companion object {
        /** The mode the AI button opens by voice: a spoken sentence becomes an entry. */
        val VOICE: AiMode get() = ENTRY

        /** The AI screen's mode while AI entry is on, else null (the ＋ button shows ＋). */
        val current: AiMode? get() = currentAiMode()
    }
}
