package plan.jiyiho.cn.tally

import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.core.EntryModeSetting
import plan.jiyiho.cn.tally.screens.AiEntrySession

/** AI 记账开启时返回会话的模式，否则为 null。*/
internal fun currentAiMode(): AiMode? =
    if (EntryModeSetting.ai) AiEntrySession.mode else null
