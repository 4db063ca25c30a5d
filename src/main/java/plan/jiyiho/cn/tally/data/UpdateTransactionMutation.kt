/*
 * Saves an edited transaction. It first merges the stored row's paid installment flags into the
 * edit, then refuses changes that conflict with periods already paid, then validates and persists.
 * The merge runs first so the paid-edit check and validation see the flags that will actually be
 * stored.
 */
package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TransactionContext
import plan.jiyiho.cn.tally.core.installmentPaidEditError
import plan.jiyiho.cn.tally.core.liveRepaymentIds
import plan.jiyiho.cn.tally.core.validateTransactionDraft
import plan.jiyiho.cn.tally.core.withBalanceEffectForTwoAccount

// updateTransaction: carry over the stored row's paid installment flags, refuse
// edits that conflict with paid periods, re-validate, persist.
internal class UpdateTransactionMutation(private val next: Transaction) : StoreMutation {
    override fun invoke(db: Db): Mutation? {
        // For a new id, existing is null, and null is passed as the stored installment to both the
        // merge and the check.
        val existing = Store.transactions.firstOrNull { it.id == next.id }
        val merged = next.copy(
            installment = Store.mergeInstallmentPaidFlags(existing?.installment, next.installment),
        )
        // The paid-edit check compares the stored plan with the merged plan, using the ids of live
        // repayments.
        installmentPaidEditError(
            existing?.installment,
            merged.installment,
            liveRepaymentIds(Store.transactions),
        )?.let {
            return Mutation.Failed(it)
        }
        // The result of withBalanceEffectForTwoAccount is what gets validated and written.
        val tx = merged.withBalanceEffectForTwoAccount()
        val context = TransactionContext(Store.accounts, Store.categories, Store.tags, System.currentTimeMillis())
        Store.firstError(validateTransactionDraft(Store.toDraft(tx), context))?.let { return it }
        // updated_at is stamped only after validation passes.
        db.upsertTxn(tx.copy(updated_at = System.currentTimeMillis()))
        return null
    }
}
