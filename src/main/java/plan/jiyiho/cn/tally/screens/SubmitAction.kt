package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.AiEntryDraft
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.notify.AutoDraft

/**
 * Builds a no-argument submit callback. parsed, selectedAccount, editing, prefill, context and
 * aiDraft are plain values fixed when this runs, so the callback must be rebuilt whenever they
 * change or it submits stale ones. The MutableState holders pass through as objects, so
 * entrySheetSubmit gets the live holders rather than a snapshot.
 */
internal fun submitAction(
    parsed: Money.Parsed,
    selectedAccount: Account,
    editing: Transaction?,
    prefill: AutoDraft?,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    errors: MutableState<Map<String, String>>,
    type: MutableState<String>,
    occurredAt: MutableState<Long>,
    categoryId: MutableState<String>,
    accountId: MutableState<String>,
    fromId: MutableState<String>,
    toId: MutableState<String>,
    merchant: MutableState<String>,
    note: MutableState<String>,
    tagIds: MutableState<List<String>>,
    requestId: MutableState<String>,
    installment: MutableState<InstallmentPlan?>,
    saveError: MutableState<String?>,
    nav: Nav,
    context: Context,
    aiDraft: AiEntryDraft,
): () -> Unit =
                {
                    entrySheetSubmit(
                        parsed = parsed,
                        account = selectedAccount,
                        transaction = editing,
                        draft = prefill,
                        scope = scope,
                        saving = saving,
                        errors = errors,
                        type = type,
                        date = occurredAt,
                        categoryId = categoryId,
                        accountId = accountId,
                        fromAccountId = fromId,
                        toAccountId = toId,
                        merchant = merchant,
                        note = note,
                        tagIds = tagIds,
                        requestId = requestId,
                        installment = installment,
                        saveError = saveError,
                        nav = nav,
                        context = context,
                        aiDraft = aiDraft,
                    )
                }
