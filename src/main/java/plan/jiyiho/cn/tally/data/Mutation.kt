/*
 * Callers branch on Ok or Failed; by default Failed carries no field errors and no field.
 */
package plan.jiyiho.cn.tally.data

/** 业务写入结果：成功或校验失败。 */
sealed class Mutation {
    object Ok : Mutation()
    /**
     * 写入失败。[errors] 为字段级错误，[field] 为相关字段（可为 null）。
     */
    data class Failed(
        val message: String,
        val errors: Map<String, String> = emptyMap(),
        val field: String? = null,
    ) : Mutation()
}
