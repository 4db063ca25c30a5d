/*
 * Orders imported bill rows by occurred_at, earliest first.
 */
package plan.jiyiho.cn.tally.core

private class RowOccurredAtComparator : Comparator<ImportedBillRow> {
    override fun compare(
        left: ImportedBillRow,
        right: ImportedBillRow
    ): Int = compareValues(left.occurred_at, right.occurred_at)
}
