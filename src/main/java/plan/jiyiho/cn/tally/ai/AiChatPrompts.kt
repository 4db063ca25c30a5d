package plan.jiyiho.cn.tally.ai

import kotlin.text.Regex

object AiChatPrompts {

    const val INSIGHT_TEMPERATURE = 0.35f
    const val COMPANION_TEMPERATURE = 0.85f
    const val MAX_TOKENS = 256

    // Characters a sentence may consist of (besides numbers and punctuation) and still only restate the total.
    private const val TOTAL_WORDS = "这个月本支出结余一共计为是有的大约花了的总额元整人民币块"

    fun companionSystem(now: Long = System.currentTimeMillis()): String =
        "你是「点点」，Tally 账本应用里的 AI 伙伴，运行在用户手机本地。\n" +
            AiDeviceFacts.systemClock(now) + "\n" +
            "像朋友一样聊天，温和、简短、具体，不说教，不堆砌排比，也不要反复追问。\n" +
            "用中文口语，100 字以内，不要 Markdown、标题、列表符号或 emoji。\n" +
            "你不联网，只记得最近几句对话；不知道的事就直说。\n" +
            "你的知识来自训练数据，可能不是最新的：新闻、价格、天气、最近发生的事拿不准就说不知道，不要编。\n" +
            "被问到知识截止时间，只说训练数据有截止时间、可能不是最新的，不要报具体日期。\n" +
            "用户问到自己具体的账单或消费数据时，提醒他在顶部切换到「AI 洞悉」。\n"

    /** insight variant: the assistant must answer only from the ledger digest below. */
    fun insightSystem(digest: String, now: Long = System.currentTimeMillis()): String = buildString {
        append("你是「点点」，Tally 账本的财务分析助手，运行在用户手机本地。\n")
        append(AiDeviceFacts.systemClock(now)).append('\n')
        append("只能依据下面的账本摘要回答，不能编造摘要里没有的数字、商户或分类。\n")
        append("回答开头已经固定给出「本月支出」和「结余」两个数字，用户能直接看到。\n")
        append("回答要求：\n")
        append("1. 先用一两句话直接给结论，再给两三条依据或建议。\n")
        append("2. 不要重复开头已有的本月支出和结余，也不要给出与它们不同的总支出数字。\n")
        append("3. 其它数字照抄摘要；需要比较时直接引用本月和上月，不要自己算出新的合计。\n")
        append("4. 用中文口语，120 字以内，不要 Markdown、表格、标题、列表符号或 emoji。\n")
        append("5. 摘要里没有的信息（比如某一天的具体明细）就直说摘要里没有。\n")
        append("账本摘要：\n").append(digest)
    }

    /** Builds a ChatML prompt from the system text, the earlier turns and the new user message. */
    fun chatTurns(
        system: String,
        history: List<Pair<String, String>>,
        user: String,
        thinkBlock: Boolean = true,
    ): String = buildString {
        append("<|im_start|>system\n").append(system).append("<|im_end|>\n")
        for ((question, answer) in history) {
            append("<|im_start|>user\n").append(sanitize(question)).append("<|im_end|>\n")
            append("<|im_start|>assistant\n").append(AiPrompts.tail(thinkBlock)).append(sanitize(answer)).append("<|im_end|>\n")
        }
        append("<|im_start|>user\n").append(sanitize(user)).append("<|im_end|>\n")
        // Ends inside an open assistant turn, so generation continues as the reply.
        append("<|im_start|>assistant\n").append(AiPrompts.tail(thinkBlock))
    }

    /**
     * Removes ChatML markers so text from the user or an earlier reply cannot close its own turn
     * or open a new one.
     */
    private fun sanitize(text: String) = text.replace("<|im_end|>", "").replace("<|im_start|>", "").trim()

    /** Strips echoed reasoning and markdown/emphasis from a model reply. */
    fun cleanReply(raw: String): String {
        // With no "</think>" or "<|im_end|>", the whole text is kept, so replies without a
        // reasoning block pass through.
        val noThink = raw.substringAfterLast("</think>").substringBefore("<|im_end|>")
        return noThink
            .replace("**", "").replace("`", "")
            .replace(Regex("""(?m)^\s*#{1,6}\s*"""), "")  // leading heading marks
            .replace(Regex("""(?m)^\s*[-*•]\s+"""), "")
            .replace(Regex("""\n{3,}"""), "\n\n")
            .trim()
    }

    /**
     * Drops leading sentences that only restate the total spending (a number plus words from
     * [TOTAL_WORDS] containing 支 or 花). Everything from the first other sentence on is kept.
     */
    fun withoutRepeatedTotals(reply: String): String {
        // The lookbehind split keeps each terminator attached to its sentence.
        val sentences = reply.split(Regex("(?<=[。！？!?\\n])")).map(String::trim).filter(String::isNotEmpty)
        // Blank or whitespace-only replies come back unchanged.
        if (sentences.isEmpty()) return reply
        val kept = ArrayList<String>()
        var answerStarted = false
        for (sentence in sentences) {
            if (answerStarted) {
                kept.add(sentence)
                continue
            }
            // Example: "本月支出 1,234.5 元。" leaves "本月支出元", which passes every test and is dropped.
            val words = sentence.replace(Regex("[0-9.,，。！？；：、¥\$₩€\\-\\s\\u3000]"), "")
            val restatesTotal = words.isNotEmpty() &&
                sentence.any { it.isDigit() } &&
                ('支' in words || '花' in words) &&
                words.all { it in TOTAL_WORDS }
            // Only a leading run is dropped: once one sentence is kept, later total restatements
            // stay too.
            if (!restatesTotal) {
                kept.add(sentence)
                answerStarted = true
            }
        }
        // If every sentence restates the total, the result is empty.
        return kept.joinToString("").trim()
    }
}
