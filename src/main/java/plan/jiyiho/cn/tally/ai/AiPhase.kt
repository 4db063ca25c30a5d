/*
 * Names two phases of AI work: loading and analyzing.
 */
package plan.jiyiho.cn.tally.ai

enum class AiPhase { LOADING, ANALYZING }
