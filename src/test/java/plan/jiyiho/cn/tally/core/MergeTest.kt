/*
 * Checks a three-way merge of one base ledger with a local and a remote edit. Both sides changed
 * lunch m1, so it is the only conflict. Only the remote side changed taxi m2, so its new merchant
 * is taken without asking. The conflict is then resolved once toward the remote side and once with
 * no choice given.
 */
package plan.jiyiho.cn.tally.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MergeTest {
    private val t = Ledger.T0 + 86_400_000L
    private val lunch = Ledger.txn("m1", "expense", 3_000L, t, "cat_food", merchant = "午餐")
    private val taxi = Ledger.txn("m2", "expense", 2_000L, t, "cat_taxi", merchant = "打车")
    private val base = Ledger.snapshot(listOf(lunch, taxi))
    private val local = Ledger.snapshot(listOf(lunch.copy(amount_minor = 3_200L, updated_at = t + 1), taxi))
    private val remote = Ledger.snapshot(listOf(
        lunch.copy(amount_minor = 3_800L, updated_at = t + 2),
        taxi.copy(merchant = "出租车", updated_at = t + 2),
    ))

    @Test
    fun bothSidesEditingOneRowIsAConflictTheOtherMergesItself() {
        val plan = Merge.plan(base, local, remote)
        assertEquals(setOf("transaction:m1"), plan.conflictKeys)
        // Choosing REMOTE for m1 keeps 3_800, and the taxi keeps its unchanged 2_000.
        val kept = Merge.apply(plan, mapOf("transaction:m1" to MergeSide.REMOTE)) as MergeResult.Ok
        assertEquals(listOf(3_800L, 2_000L), kept.snapshot.transactions.map { it.amount_minor })
        assertEquals("出租车", kept.snapshot.transactions.first { it.id == "m2" }.merchant)
        // With no choice given, the conflict resolves to the local 3_200.
        val local1 = Merge.apply(plan, emptyMap()) as MergeResult.Ok
        assertEquals(3_200L, local1.snapshot.transactions.first { it.id == "m1" }.amount_minor)
    }
}
