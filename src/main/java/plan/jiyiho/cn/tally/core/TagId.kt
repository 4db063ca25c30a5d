/*
 * Function object that returns a tag's id string unchanged.
 */
package plan.jiyiho.cn.tally.core

private object TagId : (Tag) -> String {
    override fun invoke(it: Tag): String = it.id
}
