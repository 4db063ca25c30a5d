/*
 * Function object that returns a category's id string unchanged.
 */
package plan.jiyiho.cn.tally.core

private object CategoryId : (Category) -> String {
    override fun invoke(it: Category): String = it.id
}
