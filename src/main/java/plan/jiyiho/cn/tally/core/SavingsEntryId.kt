/*
 * Function object that returns a savings entry's id string unchanged.
 */
package plan.jiyiho.cn.tally.core

private object SavingsEntryId : (SavingsEntry) -> String {
    override fun invoke(it: SavingsEntry): String = it.id
}
