/*
 * Wraps a Db handle and a block. Invoking it ignores scope and returns block(handle).
 */
package plan.jiyiho.cn.tally.data

import kotlinx.coroutines.CoroutineScope

/** 在协程作用域内对 [handle] 执行 block，并返回其结果。 */
private class WriteFailureMutation(
    private val block: suspend (Db) -> Mutation?,
    private val handle: Db,
) {
    suspend operator fun invoke(scope: CoroutineScope): Mutation? = block(handle)
}
