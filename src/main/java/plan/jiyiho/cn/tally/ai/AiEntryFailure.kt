package plan.jiyiho.cn.tally.ai

/**
 * Why a quick entry produced no draft. AiEntryOutcome.Failed carries one, with the model reply or
 * provider error.
 */
enum class AiEntryFailure {
    /** No model is selected/configured. */
    NO_MODEL,

    /** The report carried no category hint. */
    NO_CATEGORY,

    /** The report carried no recognizable amount. */
    NO_AMOUNT,

    /** A photo had no amount visible. */
    NO_AMOUNT_IN_SHOT,

    /** The model returned a category id outside the supplied list. */
    UNKNOWN_CATEGORY,

    /** The model returned something with no parseable amount. */
    BAD_OUTPUT,

    /** The model did not answer in time. */
    TIMEOUT,

    /** Any other provider / parse error. */
    ERROR,
}
