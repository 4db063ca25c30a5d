package plan.jiyiho.cn.tally.core

/**
 * 数据迁移：按 `settings.schema_version` 逐版执行迁移链到 [SETTINGS_SCHEMA_VERSION]；
 * 比当前支持版本更高的数据直接报错，要求先升级应用。
 */

/** 迁移链：from schema → to schema(from+1)。 */
private val MIGRATIONS: Map<Int, (Snapshot) -> Snapshot> = mapOf(
    // 1→2：auto_accounting 不在设置里，原样搬运。
    1 to { s -> s },
    // 2→3：原样搬运。
    2 to { s -> s },
    // 3→4：原样搬运。
    3 to { s -> s },
)

/**
 * 把一份快照从旧 schema 迁到 [SETTINGS_SCHEMA_VERSION]，返回新快照（settings.schema_version 推进到当前版本）。
 * 逐版执行 [MIGRATIONS] 链；中间缺段即报错。schema_version 高于当前版本 → 报错，不处理新数据。
 */
fun migrateSnapshot(input: Snapshot): Snapshot {
    val incomingVersion = input.settings.schema_version
    // Newer data is refused before any step runs, so nothing gets rewritten.
    if (incomingVersion > SETTINGS_SCHEMA_VERSION) {
        error("数据由更新的版本写入（schema $incomingVersion），当前版本仅支持到 $SETTINGS_SCHEMA_VERSION，请先升级应用")
    }

    var current = input.copy(settings = input.settings)

    var version = incomingVersion
    while (version < SETTINGS_SCHEMA_VERSION) {
        // Each step advances one version; data at schema 1 runs steps 1, 2 and 3 to reach 4.
        val step = MIGRATIONS[version] ?: error("缺少 schema $version -> ${version + 1} 的迁移脚本")
        current = step(current)
        version += 1
    }
    // The steps leave schema_version untouched, so this final copy stamps the current version.
    return current.copy(settings = current.settings.copy(schema_version = SETTINGS_SCHEMA_VERSION))
}

/** 值是否长得像一份 Snapshot：本身是 Snapshot，或是含四个列表与 settings 映射的 Map。 */
fun isSnapshotShape(value: Any?): Boolean {
    if (value == null) return false
    if (value is Snapshot) return true
    val map = value as? Map<*, *> ?: return false
    val hasAllLists = listOf("accounts", "transactions", "categories", "tags").all { map[it] is List<*> }
    return hasAllLists && map["settings"] is Map<*, *>
}
