package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Category

/**
 * Orders categories by their sort order.
 */
class SortOrderComparator : Comparator<Category> {
    /**
     * Equal sort orders compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Category, b: Category) = compareValues(a.sort_order, b.sort_order)
}
