/*
 * Builds the built-in category list: 13 expense categories followed by 5 income categories. All
 * are created with the same fixed flag and trailing null. Each child's parentId names an id in the
 * same list.
 */
package plan.jiyiho.cn.tally.core

fun defaultCategories(): List<Category> {
    // Subcategories come right after their parent. The catch-all entries use sortOrder 99, which
    // is above every other value here.
    val defaultExpenses = listOf(
        Spec("cat_food", "餐饮", "food", "#C66E61", 1, null),
        Spec("cat_food_workday", "工作日餐", "coffee", "#D08A7C", 2, "cat_food"),
        Spec("cat_food_gather", "聚餐", "utensils", "#D89A8C", 3, "cat_food"),
        Spec("cat_transport", "交通", "bus", "#7567C9", 4, null),
        Spec("cat_taxi", "打车", "taxi", "#8B7FD4", 5, "cat_transport"),
        Spec("cat_transit", "公共交通", "train", "#9C92DE", 6, "cat_transport"),
        Spec("cat_shopping", "购物", "shopping-bag", "#C49A52", 7, null),
        Spec("cat_housing", "居住", "home", "#347B63", 8, null),
        Spec("cat_utilities", "水电网络", "zap", "#4F9076", 9, "cat_housing"),
        Spec("cat_entertainment", "娱乐", "gamepad", "#8565B8", 10, null),
        Spec("cat_health", "医疗健康", "stethoscope", "#3E8A72", 11, null),
        Spec("cat_education", "教育学习", "book-open", "#5A72C4", 12, null),
        Spec("cat_other_expense", "其他支出", "more-horizontal", "#85867F", 99, null),
    )
    val defaultIncomes = listOf(
        Spec("cat_salary", "工资", "wallet", "#347B63", 1, null),
        Spec("cat_bonus", "奖金", "gift", "#4A8A70", 2, null),
        Spec("cat_investment", "理财收益", "trending-up", "#7567C9", 3, null),
        Spec("cat_parttime", "兼职副业", "briefcase", "#8B7FD4", 4, null),
        Spec("cat_other_income", "其他收入", "more-horizontal", "#85867F", 99, null),
    )
    // Spec and Category order their fields differently, so this positional mapping must be kept in
    // step with both.
    fun build(list: List<Spec>, type: String) = list.map {
        Category(it.id, it.name, type, it.parentId, it.icon, it.color, it.sortOrder, true, null)
    }
    // Expense categories come before income categories in the result.
    return build(defaultExpenses, "expense") + build(defaultIncomes, "income")
}

/** 一条默认分类的定义；parentId 为 null 即顶级。 */
private data class Spec(val id: String, val name: String, val icon: String, val color: String, val sortOrder: Int, val parentId: String?)
