/*
 * Renders one bottom sheet that both adds and edits income or expense categories, keeping every
 * form value in remembered Compose state that a LaunchedEffect reseeds each time the sheet opens.
 * Each input copies the immutable CategoryDraft with the changed field. Save checks the draft
 * locally, calls ApiRepo to create or update, writes the result into Store and routes server
 * errors back to field keys. For an existing category the sheet also drives reordering,
 * sub-category creation and archive or restore, and, once the category is archived, a hard delete
 * confirmed in a separate dialog. Default tags can be toggled or created inline, and an open
 * counter drops tag results that arrive after a reopen.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.categorySubtreeIds
import plan.jiyiho.cn.tally.core.categoryUsage
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.CenterDialog
import plan.jiyiho.cn.tally.ui.CheckRow
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Editable state of the category form. A null [id] means a new category.
 */
data class CategoryDraft(
    val id: String? = null,
    val kind: String = "expense",
    val name: String = "",
    val icon: String = "tag",
    val color: String = "#9aa0aa",
    /** Single-level parent — only top-level (parent_id == null) categories of the same kind
     *  are offered as parents. */
    val parentId: String? = null,
    /** Tag IDs attached as defaults when a transaction picks this category. */
    val tagIds: List<String> = emptyList(),
)

/** An icon-choice tile — a draft value plus the icon drawn for it. */
private data class IconChoice(val value: String, val icon: String)

/**
 * Each icon name serves both as the value stored in the draft and as the icon drawn on its tile,
 * so comparing with draft.icon selects the matching tile. The list is built once, when the file is
 * first loaded.
 */
private val SETTINGS_ICON_CHOICES = iconChoices.map { IconChoice(it, it) }

/**
 * The category add/edit sheet, with sub-category, archive and delete controls when an
 * existing category is edited.
 */
@Composable
fun CategorySheet(
    nav: Nav,
    visible: Boolean,
    editing: Category?,
    createKind: String = "expense",
    onDismiss: () -> Unit = {},
) {
    // Every API call below runs in this scope, which Compose cancels when CategorySheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first open seeds it, and the sheet body returns early while it is null,
    // so no form renders with unset values.
    var draft by remember { mutableStateOf<CategoryDraft?>(null) }
    // Per-field validation errors, keyed by field name. Empty map = no inline errors.
    var errors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Holds a server message that names none of the known fields. Save clears it before each
    // attempt.
    var message by remember { mutableStateOf<String?>(null) }   // form-level error
    // While true, the save button is disabled and shows its busy label. It is cleared after both
    // success and failure.
    var saving by remember { mutableStateOf(false) }
    // Archive / restore busy flag, separate from `saving` so each button shows its own state.
    var archiveBusy by remember { mutableStateOf(false) }
    // Hard delete needs an "I understand" acknowledgement; `deleteBusy` tracks the request.
    var confirmDelete by remember { mutableStateOf(false) }
    // The confirm-delete button is enabled only while this is true, and every path that opens or
    // closes the dialog resets it to false.
    var deleteAck by remember { mutableStateOf(false) }
    // While a delete request runs, both the dialog's dismiss handler and its cancel button are
    // blocked, so the dialog cannot close underneath a pending call.
    var deleteBusy by remember { mutableStateOf(false) }
    // Sub-category management: the new-child name input plus its error / notice lines.
    var childDraft by remember { mutableStateOf("") }
    // Set from the server's refusal message when creating a child fails. Typing in the child input
    // clears it.
    var childError by remember { mutableStateOf<String?>(null) }
    var childNotice by remember { mutableStateOf<String?>(null) }
    // Guards against a second child-create request while one is in flight. The button's enabled
    // flag and its onClick both check it.
    var childBusy by remember { mutableStateOf(false) }
    // Default-tag management: creating a new tag from inside the sheet.
    var newTagName by remember { mutableStateOf("") }
    var newTagError by remember { mutableStateOf<String?>(null) }
    // While true, the new-tag input and button are disabled and onAddTag ignores further presses.
    var newTagBusy by remember { mutableStateOf(false) }
    // Bumped on every fresh open, so a tag request started in an earlier open drops its result.
    var openToken by remember { mutableStateOf(0) }

    // Runs again when visibility flips, when a category with a different id is passed, or when
    // createKind changes. The reset happens only while visible, so the old values stay until the
    // next open. Example: switching from editing A to editing B while the sheet is open reseeds
    // the draft with B.
    LaunchedEffect(visible, editing?.id, createKind) {
        if (visible) {
            // Incremented first, so any tag coroutine still holding the previous value finds a
            // mismatch when it returns and discards its result.
            openToken += 1
            // Editing copies the stored row. Adding uses createKind, the "tag" icon and the sixth
            // entry of settingsColorChoices, so that list must hold at least six colors.
            draft = CategoryDraft(
                id = editing?.id,
                kind = editing?.type ?: createKind,
                name = editing?.name ?: "",
                icon = editing?.icon ?: "tag",
                color = editing?.color ?: settingsColorChoices[5],
                parentId = editing?.parent_id,
                tagIds = editing?.tag_ids ?: emptyList(),
            )
            // Every error, busy and confirm flag is cleared, so each open starts idle.
            errors = emptyMap()
            message = null
            saving = false
            archiveBusy = false
            confirmDelete = false
            deleteAck = false
            deleteBusy = false
            childDraft = ""; childError = null; childNotice = null; childBusy = false
            newTagName = ""; newTagError = null; newTagBusy = false
        }
    }

    // A local copy of the delegated state lets the null checks below smart-cast.
    val form = draft
    // The edited category (null when adding). `usage` counts transactions on this node;
    // `deleteUsage` counts the whole subtree, as shown in the delete dialog.
    val editingRow = form?.id?.let { id -> Store.categories.firstOrNull { it.id == id } }
    // Recomputed on every recomposition and is 0 in add mode. It counts only this node's
    // transactions, while deleteUsage covers the whole subtree.
    val usage = editingRow?.let { categoryUsage(Store.categories, Store.transactions, it.id) } ?: 0
    // Recomputed only when the id or either Store collection changes as a remember key. Example:
    // if the subtree is {A, A1} and the transactions point to A, A1 and A1, the count is 3.
    val deleteUsage = remember(editingRow?.id, Store.categories, Store.transactions) {
        editingRow?.let { c ->
            val ids = categorySubtreeIds(Store.categories, c.id)
            Store.transactions.count { it.category_id in ids }
        } ?: 0
    }
    // Holds only the direct children, one level down. They are sorted by name, and by id when
    // names are equal, so rows with the same name keep a stable order.
    val children = remember(editingRow?.id, Store.categories) {
        if (editingRow == null) {
            emptyList<Category>()
        } else {
            Store.categories.filter { it.parent_id == editingRow.id }
                .sortedWith(compareBy({ it.name }, { it.id }))
        }
    }
    // Parent options: sentinel "none" + every top-level, non-archived category of the same
    // kind as the draft.
    val kind = form?.kind
    // Index 0 is always the null "none" entry, so an index chosen in SelfSelect maps straight back
    // to an id in this list. Only top-level, non-archived categories of the draft's kind are added
    // after it.
    val parents: List<Pair<String?, String>> = remember(Store.categories, kind) {
        buildList<Pair<String?, String>> {
            // The null id means no parent, which is also the index used when the draft has no
            // parentId.
            add(null to "无（作为一级分类）")
            if (kind != null) {
                Store.categories
                    .filter { it.type == kind && it.parent_id == null && !it.archived }
                    .forEach { add(it.id to it.name) }
            }
        }
    }

    // The title shows add mode when the draft has no id and edit mode otherwise.
    Sheet(
        visible = visible,
        title = if (form?.id == null) "新增分类" else "编辑分类",
        onDismiss = onDismiss,
    ) {
        val draftValue = form
        // Until the effect has seeded a draft, the sheet renders no form content.
        if (draftValue == null) return@Sheet
        val scheme = LocalScheme.current

        Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            // Per-field error keys: "name", "icon", "color", "parent_id".
            Field(
                label = "分类名称",
                hint = "最多 12 个字符",
                error = errors["name"],
            ) {
                // Input beyond 12 characters is cut off before it reaches the draft, matching the
                // save check. The name error is removed on the next keystroke after it was shown.
                Input(
                    value = draftValue.name,
                    onValueChange = {
                        val next = it.take(12)
                        draft = draft!!.copy(name = next)
                        if (errors["name"] != null) errors = errors - "name"
                    },
                    placeholder = if (draftValue.id == null) "例如「宠物」" else draftValue.name,
                    maxLength = 12,
                )
            }

            // A tile is marked selected when its value equals draft.icon, and tapping it replaces
            // the icon in the draft.
            Field(label = "图标", error = errors["icon"]) {
                ChooseGrid {
                    for (choice in SETTINGS_ICON_CHOICES) {
                        ChooseTile(
                            on = draftValue.icon == choice.value,
                            onClick = {
                                draft = draft!!.copy(icon = choice.value)
                            },
                        ) { CatBadge(icon = choice.icon, tone = BadgeTone.Custom) }
                    }
                }
            }
            // The color grid works like the icon grid but compares hex strings. RoundSwatch turns
            // each string into a drawn color.
            Field(label = "颜色", error = errors["color"]) {
                ChooseGrid {
                    for (c in settingsColorChoices) {
                        ChooseTile(
                            on = draftValue.color == c,
                            onClick = {
                                draft = draft!!.copy(color = c)
                            },
                        ) { RoundSwatch(colorHex = c, size = 30.dp) }
                    }
                }
            }
            // Parent picker; the first option keeps the category top-level.
            SelfSelect(
                label = "父分类",
                options = parents.map { it.second },
                selectedIndex = draftValue.parentId?.let { pid -> parents.indexOfFirst { it.first == pid } } ?: 0,
                onSelect = { idx ->
                    draft = draftValue.copy(parentId = parents[idx].first)
                },
                error = errors["parent_id"],
                hint = "留空则作为一级分类。",
            )

            // The chips offered are the chosen parent's tag ids, the edited category's stored tag
            // ids and the draft's own tag ids, without duplicates.
            val defaultParentTags = ((draftValue.parentId
                ?.let { pid -> Store.categories.firstOrNull { it.id == pid } }
                ?.tag_ids ?: emptyList()) + (editingRow?.tag_ids ?: emptyList()) + draftValue.tagIds).distinct()
            // The chips offered are the union of the parent's tag ids, the stored tag ids and the
            // draft's tag ids. Example: the parent has [t1, t2], the stored row has [t2] and the
            // draft has [t2, t3], giving the chips t1, t2 and t3. Only t2 and t3 are drawn as
            // selected.
            Field(
                label = "默认标签",
                hint = "新建交易选到这个分类时会自动贴上；记账时仍可取消。",
            ) {
                // The editor holds no state of its own. It draws from these values and reports
                // back through the three callbacks below.
                DefaultTagEditor(
                    tagIds = defaultParentTags,
                    draftTags = draftValue.tagIds,
                    newName = newTagName,
                    newError = newTagError,
                    busy = newTagBusy,
                    onNewNameChange = {
                        newTagName = it.take(18)
                        newTagError = null
                    },
                    onAddTag = {
                        val name = newTagName.trim()
                        if (name.isEmpty()) {
                            // A blank or whitespace-only name never reaches the API.
                            newTagError = "给标签写个名字吧。"
                        } else if (Store.tags.any { it.name.trim() == name }) {
                            // The duplicate check compares trimmed names exactly, so names that
                            // differ only in letter case are let through.
                            newTagError = "已有同名标签"
                        } else if (newTagBusy) {
                            // A press while a create request is pending does nothing.
                            Unit
                        } else {
                            // The current open counter is captured so the coroutine can tell
                            // whether the sheet was reopened before the response came back.
                            val token = openToken
                            newTagBusy = true
                            newTagError = null
                            // The tag is created first. The category itself is updated only in
                            // edit mode, after the tag exists and has an id.
                            scope.launch {
                                when (val r = ApiRepo.createTag(name)) {
                                    is ApiResult.Ok -> {
                                        // A mismatched token means the sheet was reopened, and
                                        // that reopen already reset these flags, so the stale
                                        // result is dropped.
                                        if (openToken == token) {
                                            newTagBusy = false
                                            newTagName = ""
                                            // The new tag id is added to the tags of the draft
                                            // captured at click time. distinct() prevents a
                                            // duplicate entry if that id is already present.
                                            val nextTags =
                                                (draftValue.tagIds + r.value.id).distinct()
                                            draft = draftValue.copy(tagIds = nextTags)
                                            // Add mode keeps tags local until Save; edit mode
                                            // updates the category immediately.
                                            if (draftValue.id != null) {
                                                // In edit mode the new tag list is sent at once with
                                                // the tags-only update. In add mode it waits for
                                                // Save.
                                                when (
                                                    val updated =
                                                        ApiRepo.updateCategory(draftValue.id, tagIds = nextTags)
                                                ) {
                                                    is ApiResult.Ok -> {
                                                        // The updated row is upserted first, so the lookup
                                                        // on the next line finds it by id before its tag_ids
                                                        // are overwritten.
                                                        Store.upsertCategory(updated.value)
                                                        // When the fetch returns a non-null list, the stored
                                                        // row's tag_ids are replaced with it. A null result
                                                        // leaves the upserted row as it is.
                                                        ApiRepo.fetchCategoryDefaultTags(draftValue.id)?.let {
                                                            Store.categories.firstOrNull { c -> c.id == draftValue.id }?.let { c -> Store.upsertCategory(c.copy(tag_ids = it)) }
                                                        }
                                                    }
                                                    is ApiResult.Err ->
                                                        newTagError = updated.error.message
                                                }
                                            }
                                        }
                                    }
                                    is ApiResult.Err -> if (openToken == token) {
                                        // Only the current open clears busy and shows the error. A
                                        // stale error is dropped like a stale success.
                                        newTagBusy = false
                                        newTagError = r.error.message
                                    }
                                }
                            }
                        }
                    },
                    onToggleTag = { id ->
                        val tags = if (id in draftValue.tagIds) {
                            draftValue.tagIds - id
                        } else {
                            draftValue.tagIds + id
                        }
                        draft = draftValue.copy(tagIds = tags)
                    },
                )
            }

            // The kind is fixed once a category exists: changing it would move its past
            // transactions to the other side. Add mode picks freely.
            if (draftValue.id == null) {
                // In add mode the kind can be chosen, and switching it clears the parent and the
                // tags. Parents are filtered by kind, so the old parent would no longer be an
                // option.
                Field(label = "记账类型") {
                    Tabs(
                        options = listOf("expense" to "支出", "income" to "收入"),
                        selected = draftValue.kind,
                        onSelect = {
                            draft = draft!!.copy(kind = it, parentId = null, tagIds = emptyList())
                        },
                        equalWidth = true,
                    )
                }
            } else {
                // In edit mode the kind is only displayed. Seg passes a no-op onSelect, so taps do
                // not change the draft.
                Field(label = "记账类型", hint = "类型不能改：那会让历史交易的收支归属整体换边。") {
                    Seg(
                        on = draftValue.kind,
                        items = listOf(
                            "expense" to "支出" to scheme.inkSecondary,
                            "income" to "收入" to scheme.inkSecondary,
                        ),
                    )
                }
            }

            // This is non-null only in edit mode, and only while the row still exists in Store.
            if (editingRow != null) {
                // A stable local lets the click lambdas below keep the row seen in this
                // composition.
                val cat = editingRow
                Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                    // Usage summary and position controls.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The transaction count covers this node only, and a suffix is added for
                        // system categories.
                        Muted(
                            "$usage 笔交易正在使用"
                                + if (cat.is_system) " · 系统默认分类" else "",
                            modifier = Modifier.weight(1f),
                        )
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        ) {
                            // Move up and move down share one pattern. A null reorder result
                            // changes nothing, and a non-null list is upserted into Store as a
                            // whole.
                            Button(
                                label = "上移", tone = BtnTone.GHOST, height = 34.dp, icon = "chevron_up",
                                onClick = {
                                    scope.launch {
                                        ApiRepo.reorderCategory(cat.id, "up")?.let { Store.upsertCategories(it) }
                                    }
                                },
                            )
                            Button(
                                label = "下移", tone = BtnTone.GHOST, height = 34.dp, icon = "chevron_down",
                                onClick = {
                                    scope.launch {
                                        ApiRepo.reorderCategory(cat.id, "down")?.let { Store.upsertCategories(it) }
                                    }
                                },
                            )
                        }
                    }

                    Rule()

                    // Sub-categories, only under a top-level category. Each row counts its own
                    // transactions.
                    if (cat.parent_id == null) {
                        // This block appears only for a top-level category, because parents are
                        // limited to one level.
                        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                            Text("子分类", fontSize = Type.body, color = scheme.ink, fontWeight = FontWeight.W600)
                            Muted(
                                if (children.isEmpty()) "还没有子分类"
                                else "新增的子分类会归到这个父类，排在最后。",
                            )
                            // Each child row calls categoryUsage on every recomposition and dims
                            // its name when the child is archived.
                            for (c in children) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = Space.s1),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                                ) {
                                    Text(
                                        c.name,
                                        fontSize = Type.body,
                                        color = if (c.archived) scheme.inkSecondary else scheme.ink,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f),
                                    )
                                    if (c.archived) Muted("已停用")
                                    Muted("${categoryUsage(Store.categories, Store.transactions, c.id)} 笔")
                                }
                            }
                            // Row with the child-name input and its add button.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                            ) {
                                Input(
                                    value = childDraft,
                                    onValueChange = { childDraft = it; childError = null; childNotice = null },
                                    placeholder = "新子分类名称",
                                    maxLength = 12,
                                    modifier = Modifier.weight(1f),
                                    isError = childError != null,
                                )
                                // The button is enabled only when idle and given a non-blank name.
                                // onClick checks both conditions again before sending.
                                Button(
                                    label = "添加",
                                    height = 46.dp,
                                    enabled = !childBusy && childDraft.isNotBlank(),
                                    busy = childBusy,
                                    onClick = {
                                        if (!childBusy && childDraft.isNotBlank()) {
                                            // Busy is set before the launch, so a second tap in
                                            // the same frame is rejected by the guard above.
                                            childBusy = true
                                            childError = null; childNotice = null
                                            scope.launch {
                                                // The child takes its type, icon and color from the
                                                // parent, and its parentId is the parent's id. The
                                                // name is sent as typed.
                                                when (val r = ApiRepo.createCategory(
                                                    CategoryDraftInput(
                                                        name = childDraft,
                                                        type = cat.type,
                                                        icon = cat.icon,
                                                        color = cat.color,
                                                        parentId = cat.id,
                                                    ),
                                                )) {
                                                    is ApiResult.Ok -> {
                                                        // On success the new child is upserted into Store
                                                        // and the input is cleared. On failure the typed
                                                        // name stays.
                                                        Store.upsertCategory(r.value)
                                                        childDraft = ""
                                                    }
                                                    // Refused → show the reason, keep the name.
                                                    is ApiResult.Err -> childError = r.error.message
                                                }
                                                // Busy is cleared after both outcomes.
                                                childBusy = false
                                            }
                                        }
                                    },
                                )
                            }
                            when {
                                // When both messages are set, only the error is shown.
                                childError != null ->
                                    Text(childError ?: "", fontSize = Type.sm, color = scheme.expense)
                                childNotice != null ->
                                    Muted(childNotice ?: "")
                            }
                            Rule()
                        }
                    }

                    // Archiving hides the category from the entry pickers; history stays as is.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(Space.s3),
                    ) {
                        // The title and the explanation switch text based on the current archived
                        // flag.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                if (cat.archived) "重新启用这个分类" else "停用这个分类",
                                fontSize = Type.body,
                                color = scheme.ink,
                                fontWeight = FontWeight.W600,
                            )
                            Muted(
                            if (cat.archived) "启用后它会重新出现在记账选项里。"
                            else "停用后不再出现在记账选项里，历史交易与既有统计保持不变。",
                            )
                        }
                        // The busy label takes precedence over the enable or disable label.
                        Button(
                            label = when {
                                archiveBusy -> "正在处理…"
                                cat.archived -> "启用"
                                else -> "停用"
                            },
                            tone = BtnTone.GHOST,
                            height = 36.dp,
                            enabled = !archiveBusy,
                            onClick = {
                                archiveBusy = true
                                scope.launch {
                                    // The new value is computed from the row as it was when
                                    // clicked, flipping archived from true to false or from false
                                    // to true.
                                    val nextArchived = !cat.archived
                                    when (val r = ApiRepo.setCategoryArchived(cat.id, nextArchived)) {
                                        is ApiResult.Ok -> {
                                            // Upserting the returned row updates editingRow on
                                            // recomposition, which switches the labels and shows
                                            // or hides the delete section.
                                            Store.upsertCategory(r.value)
                                        }
                                        is ApiResult.Err -> nav.say(r.error.message)
                                    }
                                    // Busy is cleared whether the call succeeded or failed. A
                                    // failure is reported through nav.say instead of inline.
                                    archiveBusy = false
                                }
                            },
                        )
                    }
                    // Hard delete is offered only for an archived category, so a category must be
                    // archived before it can be deleted.
                    if (cat.archived) {
                        Rule()
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(Space.s3),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "删除这个分类",
                                    fontSize = Type.body,
                                    color = scheme.ink,
                                    fontWeight = FontWeight.W600,
                                )
                                Muted(
                                    "删除后无法撤销；引用它的历史交易会归为「未分类」，金额与账户不变。",
                                )
                            }
                            // Each delete request starts with the acknowledgement unticked.
                            Button(
                                label = "删除",
                                tone = BtnTone.DANGER,
                                height = 36.dp,
                                onClick = {
                                    deleteAck = false
                                    confirmDelete = true
                                },
                            )
                        }
                    }
                }
            } else {
                // Shown only in add mode, which has no usage, sub-category, archive or delete
                // controls.
                SheetNote("新分类只影响之后的记账，不改动历史交易。")
            }

            // Form-level error, shown above the save button.
            if (message != null) {
                // Form-level server message drawn in the expense color.
                Text(
                    message ?: "",
                    fontSize = Type.sm,
                    color = scheme.expense,
                    lineHeight = (Type.sm.value * 1.5f).sp,
                )
            }
            // The label shows the busy state first, then add or save depending on whether the
            // draft has an id.
            Button(
                label = when {
                    saving -> "正在保存…"
                    draftValue.id == null -> "添加分类"
                    else -> "保存修改"
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                onClick = {
                    // Validate locally before saving.
                    val localErrors = mutableMapOf<String, String>()
                    val trimmedName = draftValue.name.trim()
                    if (trimmedName.isEmpty()) {
                        // The name is trimmed before checking, so a name of only spaces fails
                        // here. The 12-character limit is checked again even though the input
                        // already cuts at 12.
                        localErrors["name"] = "给分类取个名字吧。"
                    } else if (trimmedName.length > 12) {
                        localErrors["name"] = "名称太长，最多 12 个字符。"
                    }
                    if (draftValue.id == null) {
                        // Icon and color are checked only when adding, because an edited row
                        // always starts with its stored values.
                        if (draftValue.icon.isBlank()) localErrors["icon"] = "选择一个图标吧。"
                        if (draftValue.color.isBlank()) localErrors["color"] = "选择一个颜色吧。"
                    }
                    if (localErrors.isNotEmpty()) {
                        // Returning here means saving is never set to true, so the button stays
                        // enabled for another try.
                        errors = localErrors
                        message = null
                        return@Button
                    }
                    errors = emptyMap()
                    message = null
                    saving = true
                    scope.launch {
                        // A new draft creates the category; an existing one is updated.
                        val resolved = if (draftValue.id == null) {
                            // The create call sends the trimmed name, the kind, the icon, the
                            // color, the parent and the draft's tag ids.
                            ApiRepo.createCategory(
                                CategoryDraftInput(
                                    name = trimmedName,
                                    type = draftValue.kind,
                                    icon = draftValue.icon,
                                    color = draftValue.color,
                                    parentId = draftValue.parentId,
                                    tagIds = draftValue.tagIds,
                                ),
                            )
                        } else {
                            // The update call sends every field, including the kind, which the
                            // edit-mode UI cannot change.
                            ApiRepo.updateCategory(
                                draftValue.id,
                                name = trimmedName,
                                type = draftValue.kind,
                                icon = draftValue.icon,
                                color = draftValue.color,
                                parentId = draftValue.parentId,
                                tagIds = draftValue.tagIds,
                            )
                        }
                        // Both outcomes fall through to clearing saving after this block.
                        when (resolved) {
                            is ApiResult.Ok -> {
                                // The saved row as returned by the server is what gets upserted,
                                // not the local draft.
                                val saved = resolved.value
                                // The upsert appends a new category to the store, and replaces
                                // an edited one's row by id.
                                Store.upsertCategory(saved)
                                // The sheet is closed through onDismiss before the toast text is
                                // chosen from the draft's id.
                                errors = emptyMap(); message = null
                                onDismiss()
                                nav.say(if (draftValue.id == null) "分类已添加。" else "分类已更新。")
                            }
                            is ApiResult.Err -> {
                                // Route the server's message to the field it names; otherwise
                                // show it as the form error.
                                val msg = resolved.error.message
                                // Matching ignores case, and the first matching key wins in the
                                // order name, icon, color, parent. Example: "Parent name taken"
                                // goes to the name field. A message containing "tag" is shown as
                                // the form error, the same as an unmatched one.
                                val mapped = msg.lowercase()
                                val nextErr = mutableMapOf<String, String>()
                                when {
                                    "name" in mapped -> nextErr["name"] = msg
                                    "icon" in mapped -> nextErr["icon"] = msg
                                    "color" in mapped -> nextErr["color"] = msg
                                    "parent" in mapped -> nextErr["parent_id"] = msg
                                    "tag" in mapped -> message = msg
                                    else -> message = msg
                                }
                                // With no field match, errors keeps its current value, which was
                                // cleared before the request.
                                errors = if (nextErr.isEmpty()) errors else nextErr
                            }
                        }
                        // Cleared after both outcomes, re-enabling the save button.
                        saving = false
                    }
                },
            )
        }
    }

    // Delete confirmation: the body states how many transactions (subtree included) become
    // uncategorized, and the confirm button stays disabled until the acknowledgement is ticked.
    CenterDialog(
        visible = confirmDelete && editingRow != null,
        title = "删除分类「${I18n.translate(editingRow?.name ?: "")}」",
        description = editingRow?.let {
            // The count uses deleteUsage, which includes sub-categories, so it can be larger than
            // the usage shown in the sheet.
            if (deleteUsage > 0)
                "有 $deleteUsage 笔交易引用了它（含子分类）。删除后这些交易会归为「未分类」，金额与账户不变。"
            else
                "没有任何交易引用它，删除只移除分类本身。"
        },
        onDismiss = {
            if (!deleteBusy) { confirmDelete = false }
        },
    ) {
        // The row is captured so the launched delete uses the id visible when the dialog was
        // drawn.
        val rowSnapshot = editingRow
        if (rowSnapshot != null) {
            val scheme = LocalScheme.current
            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                Text(
                    "删除后无法撤销；分类的图标、颜色与层级会一起消失。",
                    fontSize = Type.sm,
                    color = scheme.expense,
                    lineHeight = (Type.sm.value * 1.5f).sp,
                )
                // Each tap flips the acknowledgement, which in turn enables or disables the
                // confirm button.
                CheckRow(
                    checked = deleteAck,
                    onChange = { deleteAck = !deleteAck },
                    label = "我理解：删除后历史交易会归为「未分类」，金额、账户与日期都不变。",
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Confirm is enabled only when the acknowledgement is ticked and no request is
                    // running.
                    Button(
                        label = if (deleteBusy) "正在删除…" else "确认删除",
                        tone = BtnTone.DANGER,
                        modifier = Modifier.weight(1f),
                        enabled = deleteAck && !deleteBusy,
                        onClick = {
                            deleteBusy = true
                            scope.launch {
                                // The row is removed from Store only after the server confirms the
                                // delete.
                                when (val r = ApiRepo.deleteCategory(rowSnapshot.id)) {
                                    is ApiResult.Ok -> {
                                        // The toast reuses deleteUsage from this composition to
                                        // say how many transactions became uncategorized.
                                        Store.deleteCategory(rowSnapshot.id)
                                        nav.say(
                                            if (deleteUsage > 0) "分类已删除，$deleteUsage 笔交易已归为「未分类」。"
                                            else "分类已删除。",
                                        )
                                        // On success both the dialog and the sheet close. On
                                        // failure only the dialog closes and the message is shown
                                        // through nav.say.
                                        confirmDelete = false
                                        deleteAck = false
                                        onDismiss()
                                    }
                                    is ApiResult.Err -> {
                                        confirmDelete = false
                                        deleteAck = false
                                        nav.say(r.error.message)
                                    }
                                }
                                // Cleared after both outcomes, unblocking dismiss and cancel.
                                deleteBusy = false
                            }
                        },
                    )
                    // Disabled during a request, so the dialog can only close after the delete
                    // call returns.
                    Button(
                        label = "取消",
                        tone = BtnTone.GHOST,
                        enabled = !deleteBusy,
                        onClick = {
                            confirmDelete = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws the chips for tagIds, each selected when its id is in draftTags, then a row for creating a
 * tag and an optional error line. The name input and the button are disabled while busy.
 */
@Composable
private fun DefaultTagEditor(
    tagIds: List<String>,
    draftTags: List<String>,
    newName: String,
    newError: String?,
    busy: Boolean,
    onNewNameChange: (String) -> Unit,
    onAddTag: () -> Unit,
    onToggleTag: (String) -> Unit,
) {
    val scheme = LocalScheme.current
    // Read once per composition to turn tag ids into display names.
    val tags = Store.tags
    Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
        if (tagIds.isEmpty()) {
            // Shown when no parent, stored or draft tag is available.
            Muted("暂无固定标签")
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                for (id in tagIds) {
                    // An id with no matching tag in Store.tags is shown as its raw id instead of
                    // being hidden.
                    val tag = tags.firstOrNull { it.id == id }
                    CellChip(tag?.name ?: id, strong = id in draftTags, onClick = { onToggleTag(id) })
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // Pressing Enter calls the same onAddTag as the button, so it gets the same empty,
            // duplicate and busy checks.
            Input(
                value = newName,
                onValueChange = onNewNameChange,
                placeholder = "新建标签名称",
                maxLength = 18,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                onEnter = onAddTag,
            )
            // Disabled while busy or while the trimmed name is empty.
            Button(
                label = "新建",
                tone = BtnTone.GHOST,
                enabled = !(busy || newName.trim().isEmpty()),
                busy = busy,
                onClick = onAddTag,
            )
        }
        // Drawn in the expense color below the create row.
        if (newError != null) Text(newError, fontSize = Type.sm, color = scheme.expense)
    }
}

/** 图标、颜色这类成排可选格子。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChooseGrid(content: @Composable FlowRowScope.() -> Unit) {
    // Wraps the tiles onto new lines with equal spacing in both directions.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        content = content,
    )
}

/** 一格可选项；选中时描紫边。 */
@Composable
private fun ChooseTile(on: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Tiles are 44dp squares. A selected tile gets a 2dp violet border, and the others get a 1dp
    // border in the default border color.
    val scheme = LocalScheme.current
    val shape = RoundedCornerShape(Radius.sm)
    Box(
        Modifier.size(44.dp).clip(shape).border(if (on) 2.dp else 1.dp, if (on) scheme.violet else scheme.border, shape).pressable(onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * It has a single value, and CatBadge ignores the tone it receives.
 */
private enum class BadgeTone { Custom }

/** 分类图标。 */
@Composable
private fun CatBadge(icon: String, @Suppress("UNUSED_PARAMETER") tone: BadgeTone) {
    // Every icon is drawn at 20dp in the secondary ink color.
    TallyIcon(icon, color = LocalScheme.current.inkSecondary, size = 20.dp)
}

/** 圆形色块。 */
@Composable
private fun RoundSwatch(colorHex: String, size: Dp) {
    // settingsHexColor converts the stored hex string into the fill color.
    Box(Modifier.size(size).clip(CircleShape).background(settingsHexColor(colorHex)))
}

/** 按键值选一项的分段控件。 */
@Composable
private fun Tabs(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, equalWidth: Boolean) {
    // The keys map to labels for Segmented, and a chosen index maps back to its key. indexOfFirst
    // returns -1 when selected matches no key.
    Segmented(options.map { it.second }, options.indexOfFirst { it.first == selected }, { onSelect(options[it].first) }, fullWidth = equalWidth)
}

/** 只读的分段显示：标出当前项，不能切换。 */
@Composable
private fun Seg(on: String, items: List<Pair<Pair<String, String>, Color>>) {
    // Only the label from each nested pair is shown, and on selects the index. Example: on =
    // "income" with the items expense and income gives index 1.
    Segmented(items.map { it.first.second }, items.indexOfFirst { it.first.first == on }, {}, fullWidth = true)
}

/** 标签小片；strong 为已选。 */
@Composable
private fun CellChip(label: String, strong: Boolean, onClick: () -> Unit) {
    // A thin pass-through that forwards the label, the selected flag and the click handler to
    // Chip.
    Chip(label, strong, onClick)
}
