package plan.jiyiho.cn.tally.ai

/** 导入分类的来源。 */
enum class ImportCategorySource { AI, PLATFORM, RULE, DEFAULT }
