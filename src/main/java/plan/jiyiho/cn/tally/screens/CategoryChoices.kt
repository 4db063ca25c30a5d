/*
 * Provides the fixed choices that category and tag settings draw on: name length caps, hex colour
 * palettes, icon keys, and five keyed starter templates appended after generalTemplates. Colours
 * stay as #RRGGBB strings throughout and become Compose colours only through settingsHexColor,
 * which never throws. Each template holds two lists of TemplateBranch, one for expenses and one
 * for incomes. Every branch carries its own icon and colour, plus optional TemplateLeaf children.
 * Templates can also be written flat as TplCat entries, which CategoryTemplate's secondary
 * constructor splits into the two branch lists by kind.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.graphics.Color

/**
 * Every template branch and leaf name is at most 6 characters (for example 家庭其他收入 and 车辆相关收入), so
 * all of them fit within this limit.
 */
const val CATEGORY_NAME_MAX = 12
/**
 * Tags get a tighter cap than categories: 10 characters against CATEGORY_NAME_MAX's 12.
 */
const val TAG_NAME_MAX = 10

/**
 * Colours are kept as six-digit #RRGGBB strings and turned into Compose colours by
 * settingsHexColor. android.graphics.Color.parseColor treats the six-digit form as fully opaque.
 * Any string it rejects becomes the fallback grey 0xFFA6A69F instead of throwing.
 */
private const val EXP_FOOD = "#C66E61"
/**
 * Among the five keyed templates, used for 医疗健康 (single and family), 保险年检 (car), 交通 (student) and
 * 自我提升 (freelance).
 */
private const val EXP_TEAL = "#3E8A72"
/**
 * Used for 购物, 父母赡养, 能源, 日用 and 展业开销. It has the same value as INC_GOLD, so these expense branches
 * match the gold 奖金 income branches.
 */
private const val EXP_GOLD = "#C49A52"
/**
 * Used for 娱乐 (single), 人情往来 (family) and 社交娱乐 (student); the car and freelance templates do not
 * use it.
 */
private const val EXP_PURPLE = "#8565B8"
/**
 * The most widely used expense colour, found in all five keyed templates: 人情往来, 孩子支出, 驾车出行, 学习 and
 * 设备.
 */
private const val EXP_INDIGO = "#5A72C4"
/**
 * Used for 宠物, 保养维修 and 税费社保. This value is also the last entry of both palettes, and it differs
 * from the 0xFFA6A69F grey that settingsHexColor returns when parsing fails, so a bad string still
 * looks different from this colour.
 */
private const val EXP_GREY = "#85867F"
/**
 * Among the keyed templates, only the student 数码 branch uses this name; INC_BLUE, which has the
 * same value, covers every other blue branch.
 */
private const val EXP_BLUE = "#7567C9"
private const val EXP_GREEN = "#347B63"
/**
 * INC_GREEN, INC_BLUE and INC_GOLD hold the same hex values as EXP_GREEN, EXP_BLUE and EXP_GOLD.
 * Templates mix them freely (expense branches use INC_BLUE and INC_GREEN), so changing one value
 * recolours branches on both sides.
 */
private const val INC_GREEN = "#347B63"
/**
 * Covers expense branches 交通 (single), 家庭出行, 停车过路 and 办公成本, as well as income branches 副业赚钱,
 * 家庭其他收入 and 兼职实习.
 */
private const val INC_BLUE = "#7567C9"
/**
 * Used only on income branches: 奖金 (single and family), 奖助学金 and 其他收入.
 */
private const val INC_GOLD = "#C49A52"

/**
 * 6000 ms is six seconds.
 */
private const val TEMPLATE_TOAST_MS = 6000

/**
 * Every EXP_ and INC_ colour used by the templates appears in this list, so a category created
 * from a template shows a colour that can also be picked here. Ten entries, all in six-digit
 * #RRGGBB form.
 */
val settingsColorChoices = listOf(
    "#C66E61", "#D08A7C", "#C49A52", "#347B63", "#3E8A72",
    "#7567C9", "#8B7FD4", "#8565B8", "#5A72C4", "#85867F",
)
/**
 * Eight tag colours. #4F9076 appears only here and not among the category choices.
 */
val settingsTagPalette = listOf(
    "#7567C9", "#347B63", "#C49A52", "#C66E61",
    "#5A72C4", "#8565B8", "#4F9076", "#85867F",
)

/**
 * Fifty-four icon keys, in the same lowercase, underscore-joined form as the template icon
 * strings. Each is a plain String, so a misspelt key is not caught at compile time.
 */
internal val iconChoices = listOf(
    "food", "coffee", "utensils", "bus", "taxi", "train", "shopping_bag", "home",
    "zap", "gamepad", "stethoscope", "book_open", "gift", "trending_up", "briefcase",
    "wallet", "coins", "card", "bank", "receipt", "chart", "tag", "calendar",
    "target", "repeat", "gear", "search", "shield", "more_horizontal",
    "car", "wrench", "baby", "heart", "paw", "ticket",
    "camera", "monitor", "filter", "plane", "bike", "fuel",
    "music", "film", "dumbbell", "pill", "school", "shirt",
    "users", "phone", "wifi", "hotel", "percent", "pizza", "award",
)

/**
 * Five templates, told apart by key ("single", "family", "car", "student", "freelance"). A branch
 * given no leaf list, such as 奖金 or the family 工资, becomes a top-level category with no children.
 * The same leaf name can appear under several templates, for example 外卖 and 理财收益.
 */
internal val categoryTemplates: List<CategoryTemplate> = generalTemplates + listOf(
    CategoryTemplate(
        key = "single",
        title = "上班族 · 一个人生活",
        subtitle = "房租水电、通勤吃饭，把每月固定开销先立起来。",
        expenses = listOf(
            TemplateBranch("餐饮", "food", EXP_FOOD, listOf(
                TemplateLeaf("工作日餐", "coffee"), TemplateLeaf("外卖", "receipt"), TemplateLeaf("咖啡奶茶", "coffee"),
            )),
            TemplateBranch("交通", "bus", INC_BLUE, listOf(
                TemplateLeaf("打车", "taxi"), TemplateLeaf("公共交通", "train"), TemplateLeaf("共享单车", "repeat"),
            )),
            TemplateBranch("居住", "home", INC_GREEN, listOf(
                TemplateLeaf("房租", "home"), TemplateLeaf("水电网络", "zap"), TemplateLeaf("宽带手机费", "monitor"),
            )),
            TemplateBranch("购物", "shopping_bag", EXP_GOLD, listOf(
                TemplateLeaf("日用百货", "shopping_bag"), TemplateLeaf("服饰鞋包", "tag"), TemplateLeaf("数码电器", "monitor"),
            )),
            TemplateBranch("娱乐", "gamepad", EXP_PURPLE, listOf(
                TemplateLeaf("会员订阅", "card"), TemplateLeaf("电影演出", "ticket"), TemplateLeaf("运动健身", "target"),
            )),
            TemplateBranch("医疗健康", "stethoscope", EXP_TEAL, listOf(
                TemplateLeaf("门诊买药", "stethoscope"), TemplateLeaf("体检", "shield"), TemplateLeaf("口腔牙齿", "heart"),
            )),
            TemplateBranch("人情往来", "gift", EXP_INDIGO, listOf(
                TemplateLeaf("红包随礼", "gift"), TemplateLeaf("请客吃饭", "utensils"), TemplateLeaf("孝敬父母", "heart"),
            )),
            TemplateBranch("宠物", "paw", EXP_GREY, listOf(
                TemplateLeaf("主粮零食", "food"), TemplateLeaf("看病疫苗", "stethoscope"),
            )),
        ),
        incomes = listOf(
            TemplateBranch("工资", "wallet", INC_GREEN, listOf(
                TemplateLeaf("税后到手", "coins"), TemplateLeaf("公积金", "bank"),
            )),
            TemplateBranch("奖金", "gift", INC_GOLD),
            TemplateBranch("副业赚钱", "briefcase", INC_BLUE, listOf(
                TemplateLeaf("接单稿费", "pencil"), TemplateLeaf("理财收益", "trending_up"),
            )),
        ),
    ),
    CategoryTemplate(
        key = "family",
        title = "家庭 · 上有老下有小",
        subtitle = "孩子、父母、房子三本账分开记，家庭开支看得清。",
        expenses = listOf(
            TemplateBranch("食品采买", "shopping_bag", EXP_FOOD, listOf(
                TemplateLeaf("超市采购", "shopping_bag"), TemplateLeaf("米面粮油", "receipt"), TemplateLeaf("蔬果生鲜", "food"),
            )),
            TemplateBranch("孩子支出", "baby", EXP_INDIGO, listOf(
                TemplateLeaf("教育学费", "book_open"), TemplateLeaf("兴趣班", "target"),
                TemplateLeaf("奶粉尿裤", "baby"), TemplateLeaf("玩具绘本", "gamepad"),
            )),
            TemplateBranch("父母赡养", "heart", EXP_GOLD, listOf(
                TemplateLeaf("生活费", "coins"), TemplateLeaf("医药费", "stethoscope"), TemplateLeaf("陪护用品", "shield"),
            )),
            TemplateBranch("居住", "home", INC_GREEN, listOf(
                TemplateLeaf("房贷", "bank"), TemplateLeaf("物业费", "home"), TemplateLeaf("装修维护", "wrench"),
            )),
            TemplateBranch("医疗健康", "stethoscope", EXP_TEAL, listOf(
                TemplateLeaf("门诊买药", "stethoscope"), TemplateLeaf("住院费", "heart"), TemplateLeaf("商业保险", "shield"),
            )),
            TemplateBranch("家庭出行", "car", INC_BLUE, listOf(
                TemplateLeaf("公共交通", "bus"), TemplateLeaf("自驾油费", "zap"), TemplateLeaf("亲子旅行", "calendar"),
            )),
            TemplateBranch("人情往来", "gift", EXP_PURPLE, listOf(
                TemplateLeaf("红白喜事", "gift"), TemplateLeaf("走亲访友", "utensils"), TemplateLeaf("家政保洁", "wrench"),
            )),
        ),
        incomes = listOf(
            TemplateBranch("工资", "wallet", INC_GREEN),
            TemplateBranch("奖金", "gift", INC_GOLD),
            TemplateBranch("家庭其他收入", "coins", INC_BLUE, listOf(
                TemplateLeaf("公积金提取", "bank"), TemplateLeaf("生育津贴", "baby"), TemplateLeaf("理财收益", "trending_up"),
            )),
        ),
    ),
    CategoryTemplate(
        key = "car",
        title = "车主 · 养车账单",
        subtitle = "油电、停车、保养、保险分开记，算清这台车一年花多少。",
        expenses = listOf(
            TemplateBranch("能源", "zap", EXP_GOLD, listOf(
                TemplateLeaf("加油", "car"), TemplateLeaf("充电", "zap"),
            )),
            TemplateBranch("停车过路", "car", INC_BLUE, listOf(
                TemplateLeaf("停车费", "tag"), TemplateLeaf("高速过路费", "repeat"),
            )),
            TemplateBranch("保养维修", "wrench", EXP_GREY, listOf(
                TemplateLeaf("常规保养", "wrench"), TemplateLeaf("轮胎刹车", "car"),
                TemplateLeaf("故障维修", "alert"), TemplateLeaf("洗车美容", "heart"),
            )),
            TemplateBranch("保险年检", "shield", EXP_TEAL, listOf(
                TemplateLeaf("交强险", "shield"), TemplateLeaf("商业险", "card"),
                TemplateLeaf("年检费用", "check"), TemplateLeaf("违章罚款", "alert"),
            )),
            TemplateBranch("驾车出行", "calendar", EXP_INDIGO, listOf(
                TemplateLeaf("自驾游玩", "target"), TemplateLeaf("道路救援", "arrow_out"),
            )),
        ),
        incomes = listOf(
            TemplateBranch("车辆相关收入", "coins", INC_GREEN, listOf(
                TemplateLeaf("保险理赔", "shield"), TemplateLeaf("卖车残值", "car"), TemplateLeaf("顺风车收入", "taxi"),
            )),
        ),
    ),
    CategoryTemplate(
        key = "student",
        title = "学生党 · 生活费",
        subtitle = "食堂、宿舍、学习资料，一个月生活费花在哪一目了然。",
        expenses = listOf(
            TemplateBranch("餐饮", "food", EXP_FOOD, listOf(
                TemplateLeaf("食堂", "utensils"), TemplateLeaf("外卖", "receipt"), TemplateLeaf("零食饮料", "coffee"),
            )),
            TemplateBranch("学习", "book_open", EXP_INDIGO, listOf(
                TemplateLeaf("教材资料", "book_open"), TemplateLeaf("打印复印", "monitor"),
                TemplateLeaf("考试报名", "target"), TemplateLeaf("网课", "card"),
            )),
            TemplateBranch("数码", "monitor", EXP_BLUE, listOf(
                TemplateLeaf("配件耗材", "repeat"), TemplateLeaf("软件会员", "card"),
            )),
            TemplateBranch("日用", "shopping_bag", EXP_GOLD, listOf(
                TemplateLeaf("洗漱用品", "heart"), TemplateLeaf("服饰鞋包", "tag"), TemplateLeaf("快递寄取", "arrow_in"),
            )),
            TemplateBranch("社交娱乐", "gamepad", EXP_PURPLE, listOf(
                TemplateLeaf("同学聚会", "utensils"), TemplateLeaf("电影演出", "ticket"), TemplateLeaf("游戏充值", "gamepad"),
            )),
            TemplateBranch("交通", "bus", EXP_TEAL, listOf(
                TemplateLeaf("公交地铁", "train"), TemplateLeaf("回家车票", "calendar"),
            )),
        ),
        incomes = listOf(
            TemplateBranch("生活费", "wallet", INC_GREEN, listOf(
                TemplateLeaf("家里给的", "heart"), TemplateLeaf("生活费结余", "coins"),
            )),
            TemplateBranch("奖助学金", "gift", INC_GOLD, listOf(
                TemplateLeaf("奖学金", "target"), TemplateLeaf("助学金", "shield"),
            )),
            TemplateBranch("兼职实习", "briefcase", INC_BLUE, listOf(
                TemplateLeaf("实习工资", "bank"), TemplateLeaf("校内助理", "book_open"),
            )),
        ),
    ),
    CategoryTemplate(
        key = "freelance",
        title = "自由职业 · 公私分账",
        subtitle = "接单收入与成本分开记，随时能拿出一份像样的账。",
        expenses = listOf(
            TemplateBranch("办公成本", "briefcase", INC_BLUE, listOf(
                TemplateLeaf("软件订阅", "card"), TemplateLeaf("服务器域名", "monitor"),
                TemplateLeaf("办公耗材", "shopping_bag"), TemplateLeaf("场地租金", "home"),
            )),
            TemplateBranch("展业开销", "target", EXP_GOLD, listOf(
                TemplateLeaf("商务招待", "utensils"), TemplateLeaf("差旅交通", "taxi"), TemplateLeaf("推广投放", "trending_up"),
            )),
            TemplateBranch("税费社保", "shield", EXP_GREY, listOf(
                TemplateLeaf("个人所得税", "receipt"), TemplateLeaf("社保自缴", "shield"),
                TemplateLeaf("公积金自缴", "bank"), TemplateLeaf("代账服务费", "briefcase"),
            )),
            TemplateBranch("设备", "monitor", EXP_INDIGO, listOf(
                TemplateLeaf("电脑数码", "monitor"), TemplateLeaf("拍摄器材", "camera"), TemplateLeaf("设备维修", "wrench"),
            )),
            TemplateBranch("自我提升", "book_open", EXP_TEAL, listOf(
                TemplateLeaf("行业课程", "book_open"), TemplateLeaf("付费社群", "gift"),
            )),
        ),
        incomes = listOf(
            TemplateBranch("业务收入", "briefcase", INC_GREEN, listOf(
                TemplateLeaf("项目款", "coins"), TemplateLeaf("稿费版税", "book_open"),
                TemplateLeaf("咨询费", "wallet"), TemplateLeaf("分期回款", "repeat"),
            )),
            TemplateBranch("其他收入", "gift", INC_GOLD, listOf(
                TemplateLeaf("打赏赞赏", "heart"), TemplateLeaf("理财收益", "trending_up"),
            )),
        ),
    ),
)

// Falls back to a neutral grey when the hex string can't be parsed.
fun settingsHexColor(hex: String) = runCatching { android.graphics.Color.parseColor(hex) }.getOrNull()
    ?.let { Color(it) } ?: Color(0xFFA6A69F)

/** 模板里的子分类；icon 为 null 时沿用父级图标。 */
data class TemplateLeaf(val name: String, val icon: String? = null)

/** 模板里的一级分类及其子分类。 */
data class TemplateBranch(val name: String, val icon: String, val color: String, val children: List<TemplateLeaf> = emptyList())

/** 平铺写法的模板分类：kind 为 EXPENSE / INCOME / BOTH（两边各建一个）。 */
data class TplCat(val name: String, val kind: String, val icon: String, val color: String)

/** 分类模板：支出、收入两棵一级分类树。 */
class CategoryTemplate(key: String, title: String, subtitle: String, expenses: List<TemplateBranch>, incomes: List<TemplateBranch>) {
    // The primary constructor's parameters are plain parameters, not properties. Callers read a
    // template through these renamed properties instead: key as id, title as name, subtitle as
    // blurb, expenses as expense and incomes as income. Each property holds the same reference it
    // was given.
    val id = key
    val name = title
    val blurb = subtitle
    val expense = expenses
    val income = incomes

    // Flat form, in which each TplCat becomes a branch with no children. Because the filters test
    // with !=, kind BOTH, or any string other than EXPENSE or INCOME, lands in both lists. For
    // example, A(EXPENSE), B(INCOME) and C(BOTH) give expense [A, C] and income [B, C], keeping
    // input order. This overload has four parameters against the primary's five, so the two never
    // clash.
    constructor(id: String, name: String, blurb: String, categories: List<TplCat>) : this(
        id, name, blurb,
        categories.filter { it.kind != "INCOME" }.map { TemplateBranch(it.name, it.icon, it.color) },
        categories.filter { it.kind != "EXPENSE" }.map { TemplateBranch(it.name, it.icon, it.color) },
    )
}
