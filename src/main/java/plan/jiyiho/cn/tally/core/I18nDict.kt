package plan.jiyiho.cn.tally.core

/**
 * Exact UI text → English, merged from the screen, content and system maps
 * (on a duplicate key the later map wins).
 */
internal val I18N_EXACT: Map<String, String> = I18N_SCREENS + I18N_CONTENT + I18N_SYSTEM
