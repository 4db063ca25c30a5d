/*
 * Handles three actions on the entry sheet: saving a transaction, undoing one that was just saved,
 * and creating a tag inline. entrySheetSubmit checks the parsed amount and builds a Transaction
 * from the sheet's MutableState fields, reusing fields from the edited original where one exists.
 * It then adds or updates it through Store on the given scope. The saving flag blocks a second
 * submit while a save runs. On success it closes the entry, settles any notification or AI draft,
 * and shows a toast whose action can open repayment review or undo the new entry.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.AiEntryDraft
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AccountRole
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.isTwoAccountType
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.ui.ToastTone


internal fun entrySheetSubmit(
    parsed: Money.Parsed,
    account: Account?,
    transaction: Transaction?,
    draft: AutoDraft?,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    errors: MutableState<Map<String, String>>,
    type: MutableState<String>,
    date: MutableState<Long>,
    categoryId: MutableState<String>,
    accountId: MutableState<String>,
    fromAccountId: MutableState<String>,
    toAccountId: MutableState<String>,
    note: MutableState<String>,
    merchant: MutableState<String>,
    tagIds: MutableState<List<String>>,
    requestId: MutableState<String>,
    installment: MutableState<InstallmentPlan?>,
    saveError: MutableState<String?>,
    nav: Nav,
    context: android.content.Context,
    aiDraft: AiEntryDraft? = null,
) {
    // The flag is cleared only after the Store call returns, so repeated taps during a save are
    // dropped here.
    if (saving.value) return
    val ok = parsed as? Money.Parsed.Ok
    if (ok == null) {
        // Any result that is not Ok is treated as Fail. The amount error replaces the whole error
        // map, so earlier field errors disappear.
        errors.value = mapOf("amount" to (parsed as Money.Parsed.Fail).error)
        return
    }
    val now = System.currentTimeMillis()
    // Two-account types fill only the from and to accounts. Other types fill only the category and
    // account. Values left over from a type switch are therefore nulled out.
    val twoAcct = isTwoAccountType(type.value)
    // An installment plan is kept only for an expense on a liability account. For example, an
    // income, or an expense on any other account, saves installment = null.
    val liabilityOut = type.value == "expense" && account?.role == AccountRole.LIABILITY
    // An edit keeps id, request id, status, created_at, favorite and import_meta from the
    // original. A new entry gets a fresh id, "confirmed" status and the current time.
    val tx = Transaction(
        id = transaction?.id ?: Store.newId(),
        type = type.value,
        amount_minor = ok.minor,
        occurred_at = date.value,
        category_id = if (twoAcct) null else categoryId.value.ifEmpty { null },
        account_id = if (twoAcct) null else accountId.value.ifEmpty { null },
        from_account_id = if (twoAcct) fromAccountId.value.ifEmpty { null } else null,
        to_account_id = if (twoAcct) toAccountId.value.ifEmpty { null } else null,
        note = note.value,
        merchant = merchant.value,
        tag_ids = tagIds.value,
        transfer_group_id = transaction?.transfer_group_id,
        request_id = transaction?.request_id ?: requestId.value,
        status = transaction?.status ?: "confirmed",
        created_at = transaction?.created_at ?: now,
        updated_at = now,
        deleted_at = transaction?.deleted_at,
        favorite = transaction?.favorite ?: false,
        auto_source = transaction?.auto_source ?: draft?.appLabel,
        installment = if (liabilityOut) installment.value else null,
        import_meta = transaction?.import_meta,
        // 新建和两账户类型写 true；编辑其他类型时沿用原值。
        affects_balance = if (twoAcct || transaction == null) true else transaction.affects_balance,
    )
    // This is set before launching so that the early return above catches a double submit.
    saving.value = true
    saveError.value = null
    scope.launch {
        val result = if (transaction == null) Store.addTransaction(tx) else Store.updateTransaction(tx)
        saving.value = false
        when (result) {
            is Mutation.Failed -> {
                errors.value = result.errors
                // Field errors are shown next to their fields. The general message appears only
                // when the failure carries no field errors.
                if (result.errors.isEmpty()) saveError.value = result.message
            }
            else -> {
                nav.closeEntry()
                // The notification draft is consumed only after a successful save, so a failed
                // save leaves it pending.
                draft?.let { AutoEntry.consume(context, it) }
                aiDraft?.let { AiEntrySession.markConfirmed(it, tx.id) }
                // A type missing from TYPE_LABELS falls back to its raw string in the toast.
                val label = TYPE_LABELS[type.value] ?: type.value
                val incomeOnLiability = type.value == "income" && account?.role == AccountRole.LIABILITY
                when {
                    // 收入记在负债账户上：可能其实是还款，提示并提供「改成还款」操作。
                    incomeOnLiability -> nav.say(
                        "这笔收入记在「${account?.name}」上，如果其实是还款，可以改成还款",
                        ToastTone.WARNING, action = { entrySheetSubmitRepayment(nav) }, actionLabel = "改成还款", durationMs = 6000,
                    )
                    // 编辑已有流水：提示已更新，不带撤销。
                    transaction != null -> nav.say("已更新${label}", ToastTone.SUCCESS)
                    // 新增一笔：提示已记录，带撤销。
                    else -> {
                        // The toast wording tells apart a notification draft being confirmed and a
                        // plain manual entry.
                        val prefix = if (draft != null) "已确认并记录" else "已记录"
                        nav.say(
                            "$prefix$label", ToastTone.SUCCESS,
                            action = { entrySheetSubmitUndo(scope, tx.id, draft, aiDraft, nav, context) }, actionLabel = "撤销这笔",
                        )
                    }
                }
            }
        }
    }
}

/** 收入记在负债账户上时,提示里的「改成还款」:打开还款核对。 */
private fun entrySheetSubmitRepayment(nav: Nav) {
    nav.repaymentReview = true
}

/** 刚记下的这笔「撤销」:删掉它并提示;AI 草稿随之标回未确认,通知草稿回到待确认队列。 */
private fun entrySheetSubmitUndo(
    scope: CoroutineScope,
    id: String,
    draft: AutoDraft?,
    aiDraft: AiEntryDraft?,
    nav: Nav,
    context: android.content.Context,
) {
    // Undo acts on the entry's current copy in Store. If it is no longer there, nothing happens.
    val tx = Store.transactions.firstOrNull { it.id == id } ?: return
    scope.launch {
        deleteTransactionAndNotify(tx, nav)
        // The notification draft is restored only after the delete, putting it back in the pending
        // queue.
        draft?.let { AutoEntry.restore(context, it) }
    }
}

/** 就地新建标签并贴到当前记录上；重名或过长时给出提示。 */
internal fun entrySheetCreateTagInline(
    nav: Nav,
    scope: CoroutineScope,
    newTagName: MutableState<String>,
    newTagBusy: MutableState<Boolean>,
    tagIds: MutableState<List<String>>,
) {
    val name = newTagName.value.trim()
    // An empty name, or a tap while a create is running, is ignored without a toast.
    if (name.isEmpty() || newTagBusy.value) return
    if (name.length > TAG_NAME_LIMIT) { nav.say("标签最多 10 个字符", ToastTone.DANGER); return }
    // The duplicate check compares trimmed names exactly, so names that differ only in case both
    // pass.
    if (Store.tags.any { it.name.trim() == name }) { nav.say("已有同名标签", ToastTone.DANGER); return }
    newTagBusy.value = true
    // The colour is chosen from the current tag list before the save starts.
    val tag = Tag(Store.newId(), name, nextTagColor(Store.tags))
    scope.launch {
        val result = Store.upsertTag(tag)
        newTagBusy.value = false
        if (result is Mutation.Failed) {
            nav.say(result.message, ToastTone.DANGER)
            return@launch
        }
        // The tag is attached and the input cleared only on success, so after a failure the typed
        // name stays for a retry.
        tagIds.value = tagIds.value + tag.id
        newTagName.value = ""
        nav.say("已新建标签「${tag.name}」并贴上", ToastTone.SUCCESS)
    }
}
