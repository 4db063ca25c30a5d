/*
 * Holds the built-in general template and a sheet that shows templates either as a list or as the
 * plan for one of them. Picking sets only pickedId. Each recomposition looks that id up in
 * categoryTemplates and runs planTemplate against Store.categories. The apply button calls
 * applyTemplate with the id and then onApplied. busy is the only state tied to the apply, and
 * finally clears it whatever happens.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.LocalScheme
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Every entry indexes settingsColorChoices from 0 to 9, so that list needs at least ten colours or loading
 * this file throws IndexOutOfBoundsException.
 */
internal val generalTemplates: List<CategoryTemplate> = listOf(
    CategoryTemplate(
        id = "general",
        name = "通用常用分类",
        blurb = "吃穿用行、房租水电、交际通信——一套覆盖日常花销的起步分类。",
        categories = listOf(
            TplCat("吃", "EXPENSE", "🍜", settingsColorChoices[0]),
            TplCat("穿", "EXPENSE", "👕", settingsColorChoices[1]),
            TplCat("用", "EXPENSE", "🧴", settingsColorChoices[2]),
            TplCat("行", "EXPENSE", "🚗", settingsColorChoices[3]),
            TplCat("房租", "EXPENSE", "🏠", settingsColorChoices[4]),
            TplCat("水电", "EXPENSE", "💡", settingsColorChoices[5]),
            TplCat("交际", "EXPENSE", "🎁", settingsColorChoices[6]),
            TplCat("工资", "INCOME", "💰", settingsColorChoices[7]),
            TplCat("转账", "BOTH", "↔️", settingsColorChoices[8]),
            TplCat("其它", "BOTH", "•", settingsColorChoices[9]),
        ),
    ),
)

/**
 * Sheet that lists the category templates; picking one shows its plan (what would be added and
 * what already exists) and lets the user apply it.
 */
@Composable
fun TemplateSheet(
    nav: Nav,
    visible: Boolean,
    onDismiss: () -> Unit = {},
    onApplied: () -> Unit = {},
) {
    // This scope ends when the sheet leaves composition, which cancels a running apply; finally
    // still clears busy then.
    val scope = rememberCoroutineScope()
    // Only the id is stored, so the template and its plan are derived afresh on each recomposition
    // rather than held as state.
    var pickedId by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Each time the sheet opens, start again from the template list.
    LaunchedEffect(visible) {
        // State is reset only when the sheet opens, not when it closes, so a dismissed sheet keeps
        // its picked template until it is shown again.
        if (visible) {
            pickedId = null
            busy = false
        }
    }

    // An id with no matching template gives null here, and the sheet falls back to the template
    // list.
    val picked = pickedId?.let { id -> categoryTemplates.firstOrNull { it.id == id } }
    // Re-planned against Store.categories on every recomposition, so the add and skip counts
    // follow the categories present at that moment, not when the template was picked.
    val plan = picked?.let { planTemplate(it, Store.categories) }

    // With no template picked, the title falls back to the generic heading.
    Sheet(visible, picked?.name ?: "套用分类模板", onDismiss) {
        // The colours are read once per sheet body and shared by both the plan branch and the list
        // branch.
        val scheme = LocalScheme.current
        // plan is non-null whenever picked is, but checking both lets the compiler smart-cast each
        // inside this branch.
        if (picked != null && plan != null) {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                Muted(picked.blurb, size = Type.sm)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // addCount counts rows marked isNew, and skipCount counts every other row,
                    // including leaves blocked under an archived parent. An archived existing
                    // branch with three missing children gives 0 new and 4 already present.
                    TemplateCountChip("会新增 ${plan.addCount} 个")
                    Muted("已有 ${plan.skipCount} 个", size = Type.sm)
                }
                // Rows keep plan order: each branch is followed by its children, and expense rows
                // come before income rows.
                Column {
                    // The second argument tells each row whether it is the last one in the plan.
                    plan.items.forEachIndexed { index, item ->
                        TemplateRow(item, index == plan.items.lastIndex)
                    }
                }
                Rule()
                // The note repeats addCount, so its number matches the chip and the button.
                SheetNote(
                    "套用只会新增你还没有的分类（本次 ${plan.addCount} 个）。同名分类保持原样，不会改名、停用或删除，历史交易一笔都不动。"
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // Clearing pickedId returns to the template list without closing the sheet.
                    Button("换一个", { pickedId = null }, tone = BtnTone.GHOST, height = 40.dp)
                    // The label is chosen in order, busy first and then the empty plan, so during
                    // an apply it stays on the busy text even if the plan changes.
                    Button(
                        when {
                            busy -> "正在套用…"
                            // With nothing to add the button is disabled, and this label says why.
                            plan.addCount == 0 -> "没有需要新增的分类"
                            else -> "新增 ${plan.addCount} 个分类"
                        },
                        {
                            // busy disables the button while applying, so repeated taps cannot
                            // start a second apply.
                            scope.launch {
                                busy = true
                                try {
                                    // picked here is the template from the composition that built
                                    // this lambda, so the id sent is the one on screen at the tap.
                                    applyTemplate(nav, picked.id)
                                    // Reached only if applyTemplate returns normally; an exception
                                    // skips onApplied but still clears busy in finally.
                                    onApplied()
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        Modifier.weight(1f),
                        height = 40.dp,
                        enabled = !busy && plan.addCount > 0,
                    )
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                for (template in categoryTemplates) {
                    // Tapping a card only sets pickedId; the next recomposition swaps this list
                    // for that template's plan inside the same sheet.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Radius.tab))
                            .border(1.dp, scheme.divider, RoundedCornerShape(Radius.tab))
                            .pressable({ pickedId = template.id })
                            .padding(Space.s3),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(template.name, color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W600)
                        Muted(template.blurb, size = Type.sm)
                        // This figure comes straight from the template, before any comparison with
                        // existing categories, so it stays the same whatever the user already has.
                        Muted("共 ${templateCategoryCount(template)} 个分类", size = Type.sm)
                    }
                }
                // Adds space between the closing note and the last card, beyond the column's own
                // spacing.
                Spacer(Modifier.height(Space.s2))
                SheetNote("模板按国内常见的花钱习惯整理。先点开看清单，确认后只补齐你缺的那几个分类。")
            }
        }
    }
}
