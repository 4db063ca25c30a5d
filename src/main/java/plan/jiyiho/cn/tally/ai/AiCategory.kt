/*
 * Plain value pairing a category id with its path and type strings.
 */
package plan.jiyiho.cn.tally.ai

data class AiCategory(val id: String, val path: String, val type: String)
