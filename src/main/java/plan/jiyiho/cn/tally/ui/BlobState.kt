package plan.jiyiho.cn.tally.ui

/**
 * 宝石 blob 的状态。
 */
enum class BlobState { IDLE, LISTENING, THINKING, SAVED, CONFUSED, ASLEEP }
