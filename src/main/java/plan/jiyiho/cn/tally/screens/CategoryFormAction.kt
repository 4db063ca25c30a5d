/*
 * Sets nav.categorySheet to a CategoryForm with a null first argument and this kind.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

private data class CategoryFormAction(val nav: Nav, val kind: String) : () -> Unit {
    override fun invoke() {
        nav.categorySheet = Nav.CategoryForm(null, kind)
    }
}
