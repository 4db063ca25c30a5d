package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AccountRole
import plan.jiyiho.cn.tally.core.AccountType
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToggleRow
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 常用账户：名称与类型。 */
internal val ACCOUNT_PRESETS: List<Pair<String, String>> = listOf(
    "现金" to "cash", "微信" to "wallet", "支付宝" to "wallet", "银行卡" to "bank", "信用卡" to "credit", "花呗" to "credit",
)

/** 可选币种：代码与名称。 */
internal val currencyChoices: List<Pair<String, String>> = Money.SUPPORTED_CURRENCIES.map { code ->
    code to when (code) {
        "CNY" -> "人民币 CNY"
        "USD" -> "美元 USD"
        "EUR" -> "欧元 EUR"
        "HKD" -> "港币 HKD"
        "JPY" -> "日元 JPY"
        "KRW" -> "韩元 KRW"
        else -> code
    }
}

/** 关掉账户表单（新建与编辑都关）。 */
internal fun closeAccountSheet(nav: Nav) {
    nav.accountForm = null
    nav.accountNew = false
}

/** 在账户表单里就地建一个标签，建好即选上；表单重开过则不再选。 */
internal fun createAccountTag(
    scope: CoroutineScope,
    newTagBusy: MutableState<Boolean>,
    newTagName: MutableState<String>,
    newTagError: MutableState<String?>,
    openToken: MutableState<Int>,
    tagIds: MutableState<List<String>>,
) {
    if (newTagBusy.value) return
    val name = newTagName.value.trim()
    if (name.isEmpty()) return
    if (Store.tags.any { it.name.trim() == name }) { newTagError.value = "已有同名标签"; return }
    newTagBusy.value = true
    newTagError.value = null
    val token = openToken.value
    scope.launch {
        val tag = Tag(Store.newId(), name, nextTagColor(Store.tags))
        when (val result = Store.upsertTag(tag)) {
            is Mutation.Failed -> newTagError.value = result.message.ifEmpty { "保存失败，数据未改动" }
            else -> {
                if (openToken.value == token) tagIds.value = (tagIds.value + tag.id).distinct()
                newTagName.value = ""
            }
        }
        newTagBusy.value = false
    }
}

/**
 * 账户表单：新建（[editing] 为 null）或编辑。类型与币种建好后不再改；负债账户有额度、账单日与还款日；
 * 编辑时可把余额校准到目标值。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountSheet(nav: Nav, visible: Boolean, editing: Account?) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val typeKey = remember { mutableStateOf("cash") }
    val currency = remember { mutableStateOf(Store.settings.default_currency) }
    val openingRaw = remember { mutableStateOf("") }
    val creditRaw = remember { mutableStateOf("") }
    val billingRaw = remember { mutableStateOf("") }
    val repaymentRaw = remember { mutableStateOf("") }
    val includeInAssets = remember { mutableStateOf(true) }
    val includeInNetWorth = remember { mutableStateOf(true) }
    val tagIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val errors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val newTagName = remember { mutableStateOf("") }
    val newTagError = remember { mutableStateOf<String?>(null) }
    val newTagBusy = remember { mutableStateOf(false) }
    val openToken = remember { mutableStateOf(0) }
    val calibrateRaw = remember { mutableStateOf("") }
    val calibrating = remember { mutableStateOf(false) }
    val lockedType = editing?.let { AccountType.from(it.type) }

    // Each opening refills the form from the account being edited, or clears it.
    LaunchedEffect(visible, editing?.id) {
        if (!visible) return@LaunchedEffect
        openToken.value += 1
        name.value = editing?.name ?: ""
        typeKey.value = editing?.type ?: "cash"
        currency.value = editing?.currency ?: Store.settings.default_currency
        openingRaw.value = editing?.let { Money.toInputString(it.opening_balance_minor) } ?: ""
        creditRaw.value = editing?.credit_limit_minor?.let { Money.toInputString(it) } ?: ""
        billingRaw.value = editing?.billing_day?.toString() ?: ""
        repaymentRaw.value = editing?.repayment_day?.toString() ?: ""
        includeInAssets.value = editing?.include_in_assets ?: true
        includeInNetWorth.value = editing?.include_in_net_worth ?: true
        tagIds.value = editing?.tag_ids ?: emptyList()
        errors.value = emptyMap(); saveError.value = null; saving.value = false
        newTagName.value = ""; newTagError.value = null; calibrateRaw.value = ""
    }

    val type = AccountType.from(typeKey.value)
    val liability = type.role == AccountRole.LIABILITY
    Sheet(visible, if (editing == null) "添加账户" else "编辑账户", { closeAccountSheet(nav) }) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            if (editing == null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    AccountSheetPresetChips(ACCOUNT_PRESETS.map { it.first }, name, typeKey, errors).invoke(this)
                }
            }
            Field("名称", error = errors.value["name"]) { AccountNameField(name, errors).invoke() }
            Field("类型", hint = if (lockedType != null) "类型建好后不能修改" else null) {
                SelfSelect(AccountType.entries.map { it.label }, type.ordinal, TypeSelected(lockedType, typeKey))
            }
            Field("币种", hint = if (lockedType != null) "币种建好后不能修改" else null) {
                SelfSelect(
                    currencyChoices.map { it.second },
                    currencyChoices.indexOfFirst { it.first == currency.value },
                    CurrencySelected(lockedType, currency),
                )
            }
            Field(if (liability) "期初欠款" else "期初余额", error = errors.value["opening_balance_minor"]) {
                OpeningBalanceField(openingRaw, currency, errors).invoke()
            }
            if (liability) {
                Field("额度", error = errors.value["credit_limit_minor"]) { CreditLimitInput(creditRaw, currency, errors).invoke() }
                Field("账单日", error = errors.value["billing_day"]) { BillingDayInput(billingRaw, errors).invoke() }
                Field("还款日", error = errors.value["repayment_day"]) { RepaymentDayInput(repaymentRaw, errors).invoke() }
            }
            ToggleRow("计入资产", includeInAssets.value, IncludeInAssetsToggle(includeInAssets))
            ToggleRow("计入净资产", includeInNetWorth.value, IncludeInNetWorthToggle(includeInNetWorth))
            Field("默认标签", error = errors.value["tag_ids"]) {
                AccountSheetTagsContent(tagIds, errors, newTagName, newTagError, newTagBusy, scope, openToken).invoke()
            }
            if (editing != null) {
                Rule()
                val target = (Money.parseInput(calibrateRaw.value, editing.currency) as? Money.Parsed.Ok)?.minor
                Field("校准余额", hint = "输入账户现在的实际余额，会记一笔余额校准") {
                    CalibrateAmountContent(editing.currency, calibrateRaw).invoke()
                }
                Button(
                    if (calibrating.value) "正在校准…" else "校准",
                    CalibrateAction(target, editing, scope, nav, calibrating, calibrateRaw),
                    tone = BtnTone.GHOST, height = 36.dp, enabled = target != null && !calibrating.value,
                )
            }
            saveError.value?.let { Text(it, color = s.expense, fontSize = Type.sm) }
            if (Store.accounts.isEmpty() && editing == null) Muted("建好第一个账户就可以开始记账了。")
            Button(
                if (saving.value) "正在保存…" else if (editing == null) "添加" else "保存",
                {
                    val draft = accountDraftOf(
                        editing, name.value.trim(), typeKey.value, currency.value, openingRaw.value, creditRaw.value,
                        billingRaw.value, repaymentRaw.value, includeInAssets.value, includeInNetWorth.value, tagIds.value,
                    )
                    if (draft.second.isNotEmpty()) {
                        errors.value = draft.second
                    } else if (!saving.value) {
                        saving.value = true
                        errors.value = emptyMap()
                        saveError.value = null
                        scope.launch {
                            AccountSubmit(editing != null, draft.first, nav, draft.first.name, saving, errors, saveError).invoke()
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !saving.value,
                busy = saving.value,
            )
        }
    }
}

/** 由表单文字组出账户；解析不了的字段放进错误表。 */
private fun accountDraftOf(
    editing: Account?,
    name: String,
    typeKey: String,
    currency: String,
    openingRaw: String,
    creditRaw: String,
    billingRaw: String,
    repaymentRaw: String,
    includeInAssets: Boolean,
    includeInNetWorth: Boolean,
    tagIds: List<String>,
): Pair<Account, Map<String, String>> {
    val errors = mutableMapOf<String, String>()
    if (name.isEmpty()) errors["name"] = "给账户起个名字吧"
    val liability = AccountType.from(typeKey).role == AccountRole.LIABILITY
    val opening = if (openingRaw.isBlank()) 0L else when (val p = Money.parseNonNegative(openingRaw, currency)) {
        is Money.Parsed.Ok -> p.minor
        is Money.Parsed.Fail -> { errors["opening_balance_minor"] = p.error; 0L }
    }
    val credit = if (!liability || creditRaw.isBlank()) null else when (val p = Money.parseNonNegative(creditRaw, currency)) {
        is Money.Parsed.Ok -> p.minor
        is Money.Parsed.Fail -> { errors["credit_limit_minor"] = p.error; null }
    }
    fun day(raw: String, key: String): Int? {
        if (!liability || raw.isBlank()) return null
        return raw.toIntOrNull()?.takeIf { it in 1..28 } ?: run { errors[key] = "请填 1–28"; null }
    }
    val billing = day(billingRaw, "billing_day")
    val repayment = day(repaymentRaw, "repayment_day")
    val now = System.currentTimeMillis()
    val account = Account(
        id = editing?.id ?: Store.newId(),
        name = name,
        type = typeKey,
        currency = currency,
        opening_balance_minor = opening,
        credit_limit_minor = credit,
        include_in_assets = includeInAssets,
        include_in_net_worth = includeInNetWorth,
        archived_at = editing?.archived_at,
        created_at = editing?.created_at ?: now,
        updated_at = now,
        tag_ids = tagIds,
        billing_day = billing,
        repayment_day = repayment,
    )
    return account to errors
}
