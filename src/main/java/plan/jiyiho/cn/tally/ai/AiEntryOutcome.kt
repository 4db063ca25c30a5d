package plan.jiyiho.cn.tally.ai

/**
 * Sealed, so a when over Draft and Failed needs no else branch.
 */
sealed interface AiEntryOutcome {
    data class Draft(val draft: AiEntryDraft) : AiEntryOutcome

    /**
     * The report did not come out usable. [raw] carries the model reply (or the
     * provider error).
     */
    data class Failed(val reason: AiEntryFailure, val raw: String = "") : AiEntryOutcome
}
