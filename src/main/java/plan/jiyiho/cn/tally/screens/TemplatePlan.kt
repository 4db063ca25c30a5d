/*
 * Turns a category template into an import plan and holds small layout helpers for the settings
 * sheets. planTemplate walks expense branches and then income branches, keys each branch and child
 * as type:name, and looks the key up among existing categories. It emits PlanItem rows that
 * TemplateRow draws and TemplateSheet counts. Child colours come from lighten applied to the
 * branch colour, and SettingsFlowCells packs strings into as many equal-width columns as the
 * measured width allows.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.Body
import plan.jiyiho.cn.tally.ui.Caption
import plan.jiyiho.cn.tally.ui.Metric
import androidx.compose.foundation.shape.RoundedCornerShape
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** Equal columns that follow the available width. */
@Composable
fun SettingsFlowCells(items: List<String>, cell: Dp, content: @Composable RowScope.(String) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Recomputed whenever the measured width changes, for example after rotation.
        val cols = columnsFor(maxWidth, cell, Space.s2)
        // Rechunks only when the items or the column count change.
        val rows = remember(items, cols) { items.chunked(cols) }
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2), horizontalAlignment = Alignment.Start) {
            rows.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
                    // The last chunk can be short: 7 items in 3 columns leave 1 in the final row,
                    // and nothing fills the rest, so a cell using weight there spans the whole
                    // row.
                    row.forEach { content(it) }
                }
            }
        }
    }
}
/**
 * The row holds n cells and n-1 gaps, so one extra gap is added before dividing. For example,
 * 340dp wide with 80dp cells and 8dp gaps gives 348/88 = 3 columns. The minimum of 1 keeps
 * chunked() from getting 0, which it rejects.
 */
private fun columnsFor(width: Dp, cell: Dp, gap: Dp): Int =
    maxOf(1, ((width + gap) / (cell + gap)).toInt())

@Composable
internal fun SheetNote(text: String) {
    Body(text, color = LocalScheme.current.inkTertiary, size = Type.sm)
}

/**
 * Expects "#RRGGBB", because the channels are read at offsets 1, 3 and 5. Each channel moves
 * toward 255 by the given amount. For example, 0x40 at 0.16 gives 64 + 191·0.16 = 94.56, which
 * rounds to 0x5f.
 */
private fun lighten(hex: String, amount: Double): String {
    fun chan(off: Int): Int {
        // A string shorter than seven characters throws StringIndexOutOfBoundsException, and a
        // non-hex pair throws NumberFormatException. Neither is caught here, so planTemplate would
        // throw as well.
        val c = hex.substring(off, off + 2).toInt(16)
        // An amount above 1, reached from the 11th child on, would pass 255, so the result is
        // clamped.
        return Math.round(c + (255 - c) * amount).toInt().coerceIn(0, 255)
    }
    // toString(16) writes lowercase digits and padStart keeps two of them, so a channel of 5
    // becomes "05".
    return "#" + listOf(chan(1), chan(3), chan(5))
        .joinToString("") { it.toString(16).padStart(2, '0') }
}

/**
 * Type is part of the key, so "expense:转账" and "income:转账" stay apart. Existing categories match
 * only if Category.type uses the same lowercase spelling as the loop in planTemplate.
 */
private fun templateKey(type: String, name: String): String = "$type:$name"

/** 套用计划里的一行：isNew 为会新建，否则 existingId 指向已有分类；blockedReason 说明为何不建。 */
data class PlanItem(
    val key: String, val name: String, val type: String, val depth: Int, val parentKey: String?,
    val icon: String, val color: String, val isNew: Boolean, val existingId: String?, val blockedReason: String?,
)

/** 套用计划：各行与新增、已有的个数。 */
data class TemplatePlan(val items: List<PlanItem>, val addCount: Int, val skipCount: Int)

/**
 * Builds the import plan from a template: each branch is followed by its
 * children, and keys already seen are skipped. Child colours lighten by
 * their index (0.16 + i·0.08).
 */
internal fun planTemplate(
    tpl: CategoryTemplate,
    existing: List<Category>,
): TemplatePlan {
    // Existing names are trimmed before keying, so stored names with surrounding spaces still
    // match.
    val byKey = existing.associateBy { templateKey(it.type, it.name.trim()) }
    val plan = mutableListOf<PlanItem>()
    val seen = HashSet<String>()
    var fresh = 0
    var reused = 0
    fun add(p: PlanItem) {
        // The first item with a key wins, and later duplicates are neither listed nor counted.
        if (!seen.add(p.key)) return
        plan.add(p)
        if (p.isNew) fresh++ else reused++
    }
    for (type in listOf("expense", "income")) {
        // Within a type, template order is kept, so of two branches or children sharing a name,
        // the earlier one wins.
        for (branch in if (type == "expense") tpl.expense else tpl.income) {
            // Unlike child names and existing names, the branch name is keyed as written, without
            // trimming.
            val bk = templateKey(type, branch.name)

            // A parent row is new exactly when no existing category has its key, and it never
            // carries a blockedReason.
            val parentHit = byKey[bk]
            add(
                PlanItem(
                    bk, branch.name, type, 0, null, branch.icon, branch.color,
                    parentHit == null, parentHit?.id, null,
                )
            )
            // The index sets the tint: child 0 gets 0.16 and child 3 gets 0.40.
            for ((i, ch) in branch.children.withIndex()) {
                val nm = ch.name.trim()
                val ck = templateKey(type, nm)
                val hit = byKey[ck]
                // A leaf under an archived parent is never created.
                val parentArchived = parentHit != null && parentHit.archived
                // A leaf has three outcomes. With no match under an active or new parent, it is
                // new. With no match under an archived parent, it is skipped with a reason. Any
                // match reuses hit.id and counts as reused.
                add(
                    PlanItem(
                        ck, nm, type, 1, bk, ch.icon ?: branch.icon,
                        lighten(branch.color, 0.16 + i * 0.08),
                        (hit == null) && !parentArchived, hit?.id,
                        if (hit == null && parentArchived) "已停用的「${I18n.translate(branch.name)}」下不新建" else null,
                    )
                )
            }
        }
    }
    // fresh + reused always equals plan.size.
    return TemplatePlan(plan, fresh, reused)
}

/** Totals of a template plan: all categories, new ones and reused ones. */
@Composable
private fun TemplatePlanStats(total: Int, fresh: Int, reused: Int) {
    // Modifier order matters here. The bottom padding comes before clip and background, so the gap
    // lies outside the tinted box, and the last padding insets the metrics inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = Space.s2)
            .clip(RoundedCornerShape(Radius.md))
            .background(LocalScheme.current.paper)
            .padding(horizontal = Space.s3, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        Column {
            Caption("分类总数"); Metric("$total", sizeSp = 16)
        }
        Column {
            Caption("新建"); Metric("$fresh", sizeSp = 16, color = LocalScheme.current.ink)
        }
        Column {
            Caption("合并复用"); Metric("$reused", sizeSp = 16, color = LocalScheme.current.ink)
        }
    }
}

/**
 * Counts template entries as written, so duplicate keys make this exceed the plan size.
 */
internal fun templateCategoryCount(tpl: CategoryTemplate): Int =
    (tpl.expense + tpl.income).sumOf { 1 + it.children.size }
