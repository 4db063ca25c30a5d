/*
 * Function object that returns an account's id string unchanged.
 */
package plan.jiyiho.cn.tally.core

private object AccountId : (Account) -> String {
    override fun invoke(it: Account): String = it.id
}
