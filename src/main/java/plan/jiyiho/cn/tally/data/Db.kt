/*
 * Maps accounts, transactions, categories, tags, savings goals and savings entries to SQLite
 * tables, and keeps settings and sync state as JSON text in two key–value tables. Each row type
 * has a values() builder for writing and a to*() reader for loading, and both resolve columns by
 * name. Every read method returns all rows of its table, with no filter on deleted_at or
 * archived_at. Batch writes, multi-table deletes and the full replace go through inTransaction, so
 * each commits or rolls back as one unit. Upserts use CONFLICT_REPLACE on the id primary key, so
 * writing an existing id replaces the whole row.
 */
package plan.jiyiho.cn.tally.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AppSettings
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.SavingsEntry
import plan.jiyiho.cn.tally.core.SavingsGoal
import plan.jiyiho.cn.tally.core.Snapshot
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.importMetaFromJson
import plan.jiyiho.cn.tally.core.importMetaToJson
import plan.jiyiho.cn.tally.core.installmentFromJson
import plan.jiyiho.cn.tally.core.installmentToJson

/**
 * 本地 SQLite 持久层；单库 tally.db。
 *
 * PK 用 id。
 */
class Db(ctx: Context, name: String = NAME) : SQLiteOpenHelper(
    ctx.applicationContext, name, null, SCHEMA
) {
    /**
     * Builds the full current schema in one pass, including every column the upgrade steps add. A
     * column added in onUpgrade must also appear here, or fresh installs and upgraded installs end
     * up with different tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE account(
  id TEXT PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, currency TEXT NOT NULL,
  opening_balance_minor INTEGER NOT NULL, credit_limit_minor INTEGER,
  include_in_assets INTEGER NOT NULL, include_in_net_worth INTEGER NOT NULL,
  archived_at INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
  tag_ids TEXT NOT NULL DEFAULT '[]', billing_day INTEGER, repayment_day INTEGER)"""
        )
        // List and structured fields (tag_ids, installment, import_meta) are stored as JSON text.
        // Booleans are stored as 0/1 integers.
        db.execSQL(
            """CREATE TABLE txn(
  id TEXT PRIMARY KEY, type TEXT NOT NULL, amount_minor INTEGER NOT NULL, occurred_at INTEGER NOT NULL,
  category_id TEXT, account_id TEXT, from_account_id TEXT, to_account_id TEXT,
  merchant TEXT NOT NULL, note TEXT NOT NULL, tag_ids TEXT NOT NULL,
  transfer_group_id TEXT, request_id TEXT, status TEXT NOT NULL,
  created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER,
  favorite INTEGER NOT NULL DEFAULT 0, auto_source TEXT, installment TEXT, import_meta TEXT,
  affects_balance INTEGER NOT NULL DEFAULT 1)"""
        )
        // 交易按 occurred_at / account_id 建索引。
        db.execSQL("CREATE INDEX idx_txn_occurred ON txn(occurred_at)")
        db.execSQL("CREATE INDEX idx_txn_account ON txn(account_id)")
        db.execSQL(
            """CREATE TABLE category(
  id TEXT PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, parent_id TEXT,
  icon TEXT NOT NULL, color TEXT NOT NULL, sort_order INTEGER NOT NULL,
  is_system INTEGER NOT NULL, archived_at INTEGER, tag_ids TEXT NOT NULL DEFAULT '[]')"""
        )
        db.execSQL("CREATE TABLE tag(id TEXT PRIMARY KEY, name TEXT NOT NULL, color TEXT NOT NULL)")
        // 设置的键值对。
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // 同步状态：同步码、端点、revision 游标等。
        db.execSQL("CREATE TABLE sync(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        createSavingsTables(db)
    }

    /**
     * IF NOT EXISTS on the tables and indexes lets both onCreate and the version 8 upgrade step
     * call this method. Entries link to their goal only through goal_id text with no foreign key,
     * so removing a goal does not remove its entries by itself.
     */
    private fun createSavingsTables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS savings_goal(
  id TEXT PRIMARY KEY, name TEXT NOT NULL, target_minor INTEGER NOT NULL,
  account_id TEXT NOT NULL, currency TEXT NOT NULL, icon TEXT NOT NULL,
  created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)"""
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_savings_goal_account ON savings_goal(account_id)")
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS savings_entry(
  id TEXT PRIMARY KEY, goal_id TEXT NOT NULL, amount_minor INTEGER NOT NULL, account_id TEXT,
  occurred_at INTEGER NOT NULL, request_id TEXT,
  created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER)"""
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_savings_entry_goal ON savings_entry(goal_id)")
    }

    /**
     * Each step is a separate if, so an old database runs every later step in order. For example,
     * a version 3 database takes steps 4 through 11. SQLiteOpenHelper runs this inside one
     * transaction, so a step that throws leaves the file at its old version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        // v1 -> v2：仅追加常用标记列。
        if (oldV < 2) {
            db.execSQL("ALTER TABLE txn ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0")
        }
        // v2 -> v3：自动记账的来源标识，手记为空。
        if (oldV < 3) {
            db.execSQL("ALTER TABLE txn ADD COLUMN auto_source TEXT")
        }
        // v3 -> v4：分期计划（JSON），普通交易为空。
        if (oldV < 4) {
            db.execSQL("ALTER TABLE txn ADD COLUMN installment TEXT")
        }
        // v4 -> v5：分类携带的标签（JSON id 数组）。
        if (oldV < 5) {
            db.execSQL("ALTER TABLE category ADD COLUMN tag_ids TEXT NOT NULL DEFAULT '[]'")
        }
        // v5 -> v6：导入记录携带的来源元数据（JSON）。
        if (oldV < 6) {
            db.execSQL("ALTER TABLE txn ADD COLUMN import_meta TEXT")
        }
        // v6 -> v7：是否影响账户余额，默认影响。
        if (oldV < 7) {
            db.execSQL("ALTER TABLE txn ADD COLUMN affects_balance INTEGER NOT NULL DEFAULT 1")
        }
        // Version 8 only adds the savings tables; this step does not change any existing row.
        if (oldV < 8) {
            createSavingsTables(db)
        }
        // v8 -> v9：账户携带的默认标签（JSON id 数组）。
        if (oldV < 9) {
            db.execSQL("ALTER TABLE account ADD COLUMN tag_ids TEXT NOT NULL DEFAULT '[]'")
        }
        // v9 -> v10：信用卡账单日 + 还款日。
        if (oldV < 10) {
            db.execSQL("ALTER TABLE account ADD COLUMN billing_day INTEGER")
            db.execSQL("ALTER TABLE account ADD COLUMN repayment_day INTEGER")
        }
        // v10 -> v11：商户为「导入账单」的导入记录，改用摘要（note）首段回填商户；首段为空的保持不变。
        if (oldV < 11) backfillImportedMerchant(db)
    }

    /**
     * Collects the patches first and writes them only after the cursor is closed, so no row is
     * updated while the scan is still running.
     */
    private fun backfillImportedMerchant(db: SQLiteDatabase) {
        val patches = mutableListOf<Pair<String, String>>()
        db.query(
            "txn", arrayOf("id", "note"),
            "import_meta IS NOT NULL AND merchant = ? AND trim(note) <> ''",
            arrayOf("导入账单"), null, null, null
        ).use { c ->
            while (c.moveToNext()) {
                // Columns are read by position, matching the projection: 0 is id and 1 is note.
                // The head is the text before the first " · ", trimmed and cut to 60 characters.
                // For example, the note "Lunch · card" gives the merchant "Lunch".
                val head = c.getString(1).split(" · ").firstOrNull()?.trim().orEmpty()
                // A note whose first segment is blank, such as " · x", passes the SQL filter but
                // yields an empty head, so it is skipped.
                if (head.isNotEmpty()) patches.add(c.getString(0) to head.take(60))
            }
        }
        // With nothing to patch, no transaction is opened. Otherwise the updates run nested inside
        // the upgrade's own transaction.
        if (patches.isEmpty()) return
        db.beginTransaction()
        try {
            for ((id, merchant) in patches) {
                // The import_meta check repeats the read filter, so only imported rows can change.
                db.execSQL(
                    "UPDATE txn SET merchant = ? WHERE id = ? AND import_meta IS NOT NULL",
                    arrayOf<Any>(merchant, id)
                )
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * No ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    fun readAccounts(): List<Account> =
        readableDatabase.query("account", null, null, null, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(toAccount(c)) }
        }

    /**
     * Newest occurred_at comes first, which idx_txn_occurred can serve. Soft-deleted rows are
     * included.
     */
    fun readTransactions(): List<Transaction> =
        readableDatabase.query("txn", null, null, null, null, null, "occurred_at DESC").use { c ->
            buildList { while (c.moveToNext()) add(toTxn(c)) }
        }

    fun readCategories(): List<Category> =
        readableDatabase.query("category", null, null, null, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(toCategory(c)) }
        }

    fun readTags(): List<Tag> =
        readableDatabase.query("tag", null, null, null, null, null, null).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(Tag(str(c, "id"), str(c, "name"), str(c, "color")))
                }
            }
        }

    fun readSavingsGoals(): List<SavingsGoal> =
        readableDatabase.query("savings_goal", null, null, null, null, null, "created_at ASC").use { c ->
            buildList { while (c.moveToNext()) add(toSavingsGoal(c)) }
        }

    fun readSavingsEntries(): List<SavingsEntry> =
        readableDatabase.query("savings_entry", null, null, null, null, null, "occurred_at DESC").use { c ->
            buildList { while (c.moveToNext()) add(toSavingsEntry(c)) }
        }

    /**
     * Returns null when no 'app' row has been written yet.
     */
    fun readSettings(): AppSettings? =
        readableDatabase.rawQuery("SELECT value FROM settings WHERE key='app'", null).use { c ->
            if (c.moveToNext()) settingsFromJson(c.getString(0)) else null
        }

    /**
     * A missing code, endpoint, lastRevision or autoPush key makes JSONObject throw. The two
     * timestamps accept JSON null, which SyncState.json writes for absent values.
     */
    fun readSyncState(): SyncState? =
        readableDatabase.rawQuery("SELECT value FROM sync WHERE key='state'", null).use { c ->
            if (c.moveToNext()) {
                val o = JSONObject(c.getString(0))
                SyncState(
                    o.getString("code"), o.getString("endpoint"), o.getLong("lastRevision"),
                    o.run { if (isNull("dirtySince")) null else getLong("dirtySince") },
                    o.run { if (isNull("lastSyncAt")) null else getLong("lastSyncAt") },
                    o.getBoolean("autoPush")
                )
            } else null
        }

    /**
     * insertWithOnConflict returns the row id, or -1 if the insert did not happen. REPLACE first
     * deletes any row with the same id, so an upsert rewrites every column.
     */
    fun upsertAccount(a: Account) = writableDatabase.insertWithOnConflict("account", null, values(a), SQLiteDatabase.CONFLICT_REPLACE)
    /**
     * The batch form runs in one transaction: if any insert throws, none of the batch is kept.
     */
    fun upsertAccounts(rows: List<Account>) = inTransaction { d -> rows.forEach { d.insertWithOnConflict("account", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) } }
    fun upsertTxn(t: Transaction) = writableDatabase.insertWithOnConflict("txn", null, values(t), SQLiteDatabase.CONFLICT_REPLACE)
    fun upsertTxns(rows: List<Transaction>) = inTransaction { d -> rows.forEach { d.insertWithOnConflict("txn", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) } }

    // 硬删除：直接从库中移除。
    fun deleteTransactionsHard(ids: List<String>) =
        inTransaction { d -> ids.forEach { d.delete("txn", "id=?", arrayOf(it)) } }

    fun upsertCategory(c: Category) = writableDatabase.insertWithOnConflict("category", null, values(c), SQLiteDatabase.CONFLICT_REPLACE)
    fun upsertCategories(rows: List<Category>) = inTransaction { d -> rows.forEach { d.insertWithOnConflict("category", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) } }
    fun upsertTag(t: Tag) = writableDatabase.insertWithOnConflict("tag", null, values(t), SQLiteDatabase.CONFLICT_REPLACE)

    /**
     * Deletes the tag row and rewrites the given transactions, categories and accounts in one
     * transaction, so they commit together. tag_ids are plain JSON text, so deleting the tag alone
     * leaves its id inside those arrays.
     */
    fun removeTag(id: String, txns: List<Transaction>, categories: List<Category>, accounts: List<Account>) =
        inTransaction { d ->
            d.delete("tag", "id=?", arrayOf(id))
            txns.forEach { d.insertWithOnConflict("txn", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            categories.forEach { d.insertWithOnConflict("category", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            accounts.forEach { d.insertWithOnConflict("account", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
        }

    // 硬删除：直接从库中移除。
    fun deleteCategoriesHard(ids: List<String>) =
        inTransaction { d -> ids.forEach { d.delete("category", "id=?", arrayOf(it)) } }

    fun upsertSavingsGoal(g: SavingsGoal) = writableDatabase.insertWithOnConflict("savings_goal", null, values(g), SQLiteDatabase.CONFLICT_REPLACE)
    fun upsertSavingsGoals(rows: List<SavingsGoal>) = inTransaction { d -> rows.forEach { d.insertWithOnConflict("savings_goal", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) } }
    fun upsertSavingsEntry(e: SavingsEntry) = writableDatabase.insertWithOnConflict("savings_entry", null, values(e), SQLiteDatabase.CONFLICT_REPLACE)
    fun upsertSavingsEntries(rows: List<SavingsEntry>) = inTransaction { d -> rows.forEach { d.insertWithOnConflict("savings_entry", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) } }

    /**
     * Removes only the listed entry ids, not every entry that carries this goal_id. The entries
     * are deleted before the goal, within the same transaction.
     */
    fun deleteSavingsGoalHard(goalId: String, entryIds: List<String>) =
        inTransaction { d ->
            entryIds.forEach { d.delete("savings_entry", "id=?", arrayOf(it)) }
            d.delete("savings_goal", "id=?", arrayOf(goalId))
        }

    // 写入时第 8 个字段固定为 4，其余字段沿用原值。
    fun writeSettings(s: AppSettings) = writableDatabase.insertWithOnConflict(
        "settings", null,
        kv(
            "app",
            settingsToJson(
                s.copy(
                    s.component1(), s.component2(), s.component3(), s.component4(),
                    s.component5(), s.component6(), s.component7(), 4, s.component9()
                )
            )
        ),
        SQLiteDatabase.CONFLICT_REPLACE
    )

    /**
     * Stored as a single JSON row under the key 'state', which readSyncState parses back.
     */
    fun writeSyncState(s: SyncState) = writableDatabase.insertWithOnConflict(
        "sync", null, kv("state", s.json), SQLiteDatabase.CONFLICT_REPLACE
    )

    // 清除同步状态。
    fun clearSyncState() = writableDatabase.delete("sync", null, null)

    /** 完全替换本地数据，保留同步状态。 */
    fun replaceAll(snapshot: Snapshot) {
        // sync is not in the delete list, so sync state survives. The snapshot's settings are
        // written unchanged, without the field override that writeSettings applies.
        inTransaction { d ->
            for (table in listOf("account", "txn", "category", "tag", "savings_goal", "savings_entry", "settings")) {
                d.delete(table, null, null)
            }
            // Inserts run only after all the deletes. If a snapshot holds the same id twice,
            // REPLACE keeps the last copy.
            snapshot.accounts.forEach { d.insertWithOnConflict("account", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            snapshot.transactions.forEach { d.insertWithOnConflict("txn", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            snapshot.categories.forEach { d.insertWithOnConflict("category", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            snapshot.tags.forEach { d.insertWithOnConflict("tag", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            snapshot.savings_goals.forEach { d.insertWithOnConflict("savings_goal", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            snapshot.savings_entries.forEach { d.insertWithOnConflict("savings_entry", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
            d.insertWithOnConflict("settings", null, kv("app", settingsToJson(snapshot.settings)), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    // 删除账户及传入的交易、储蓄记录与储蓄目标，同一事务内完成。
    fun deleteAccountHard(accountId: String, txnIds: List<String>, savingsGoalIds: List<String>, savingsEntryIds: List<String>) =
        inTransaction { d ->
            txnIds.forEach { d.delete("txn", "id=?", arrayOf(it)) }
            savingsEntryIds.forEach { d.delete("savings_entry", "id=?", arrayOf(it)) }
            savingsGoalIds.forEach { d.delete("savings_goal", "id=?", arrayOf(it)) }
            // The account row is deleted last. Nothing here looks up rows by account_id,
            // from_account_id or to_account_id, so any linked row missing from the lists stays in
            // the database.
            d.delete("account", "id=?", arrayOf(accountId))
        }

    /** 清空账本数据（保留分类和设置）。 */
    fun wipeLedger() {
        // Categories, settings and sync state are left in place; the five deletes commit together.
        inTransaction { d ->
            d.delete("account", null, null)
            d.delete("txn", null, null)
            d.delete("tag", null, null)
            d.delete("savings_goal", null, null)
            d.delete("savings_entry", null, null)
        }
    }

    /**
     * Always uses the writable database. If block throws, setTransactionSuccessful is skipped,
     * endTransaction rolls back everything block wrote, and the exception propagates to the
     * caller.
     */
    private fun inTransaction(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val NAME = "tally.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each
         * bump needs a matching oldV step there and the same change in onCreate.
         */
        const val SCHEMA = 11

        /**
         * Builds one row for the settings and sync key–value tables.
         */
        internal fun kv(key: String, value: String) = ContentValues().apply {
            put("key", key)
            put("value", value)
        }

        // 标签 id 数组以 JSON 存储。
        fun tagIdsJson(ids: List<String>): String = JSONArray(ids).toString()
        /**
         * Blank text yields an empty list. Otherwise the text must be a JSON array, so ["a","b"]
         * gives [a, b]; malformed text throws JSONException.
         */
        fun tagIdsFrom(raw: String): List<String> =
            if (raw.isBlank()) emptyList()
            else JSONArray(raw).let { a -> List(a.length()) { a.getString(it) } }

        /**
         * Every reader looks columns up by name; getColumnIndexOrThrow throws
         * IllegalArgumentException if the column is missing from the cursor.
         */
        private fun str(c: Cursor, col: String): String = c.getString(c.getColumnIndexOrThrow(col))
        private fun strOrNull(c: Cursor, col: String) =
            if (c.isNull(c.getColumnIndexOrThrow(col))) null else c.getString(c.getColumnIndexOrThrow(col))
        private fun longCol(c: Cursor, col: String) = c.getLong(c.getColumnIndexOrThrow(col))
        private fun longOrNull(c: Cursor, col: String) =
            if (c.isNull(c.getColumnIndexOrThrow(col))) null else c.getLong(c.getColumnIndexOrThrow(col))
        private fun intCol(c: Cursor, col: String) = c.getInt(c.getColumnIndexOrThrow(col))
        private fun intOrNull(c: Cursor, col: String) =
            if (c.isNull(c.getColumnIndexOrThrow(col))) null else c.getInt(c.getColumnIndexOrThrow(col))
        private fun boolCol(c: Cursor, col: String) = c.getInt(c.getColumnIndexOrThrow(col)) != 0

        /**
         * Each nullable field gets putNull first and is overwritten only when non-null, so the key
         * is always present and REPLACE stores NULL for an absent value. Boolean fields are bound
         * as 1 or 0, which boolCol reads back with != 0.
         */
        private fun values(a: Account) = ContentValues().apply {
            put("id", a.id); put("name", a.name); put("type", a.type); put("currency", a.currency)
            put("opening_balance_minor", a.opening_balance_minor)
            putNull("credit_limit_minor"); a.credit_limit_minor?.let { put("credit_limit_minor", it) }
            put("include_in_assets", a.include_in_assets)
            put("include_in_net_worth", a.include_in_net_worth)
            putNull("archived_at"); a.archived_at?.let { put("archived_at", it) }
            put("created_at", a.created_at); put("updated_at", a.updated_at)
            put("tag_ids", tagIdsJson(a.tag_ids))
            putNull("billing_day"); a.billing_day?.let { put("billing_day", it) }
            putNull("repayment_day"); a.repayment_day?.let { put("repayment_day", it) }
        }

        private fun values(t: Transaction) = ContentValues().apply {
            put("id", t.id); put("type", t.type); put("amount_minor", t.amount_minor)
            put("occurred_at", t.occurred_at)
            putNull("category_id"); t.category_id?.let { put("category_id", it) }
            putNull("account_id"); t.account_id?.let { put("account_id", it) }
            putNull("from_account_id"); t.from_account_id?.let { put("from_account_id", it) }
            putNull("to_account_id"); t.to_account_id?.let { put("to_account_id", it) }
            put("merchant", t.merchant); put("note", t.note)
            put("tag_ids", tagIdsJson(t.tag_ids))
            putNull("transfer_group_id"); t.transfer_group_id?.let { put("transfer_group_id", it) }
            putNull("request_id"); t.request_id?.let { put("request_id", it) }
            put("status", t.status)
            put("created_at", t.created_at); put("updated_at", t.updated_at)
            putNull("deleted_at"); t.deleted_at?.let { put("deleted_at", it) }
            put("favorite", t.favorite)
            putNull("auto_source"); t.auto_source?.let { put("auto_source", it) }
            // installment and import_meta are stored as JSON object text from the core
            // serializers, and toTxn parses them back.
            putNull("installment"); t.installment?.let { put("installment", installmentToJson(it).toString()) }
            putNull("import_meta"); t.import_meta?.let { put("import_meta", importMetaToJson(it).toString()) }
            put("affects_balance", if (t.affects_balance) 1 else 0)
        }

        private fun toAccount(c: Cursor) = Account(
            id = str(c, "id"), name = str(c, "name"), type = str(c, "type"),
            currency = str(c, "currency"),
            opening_balance_minor = longCol(c, "opening_balance_minor"),
            credit_limit_minor = longOrNull(c, "credit_limit_minor"),
            include_in_assets = boolCol(c, "include_in_assets"),
            include_in_net_worth = boolCol(c, "include_in_net_worth"),
            archived_at = longOrNull(c, "archived_at"),
            created_at = longCol(c, "created_at"), updated_at = longCol(c, "updated_at"),
            tag_ids = tagIdsFrom(str(c, "tag_ids")),
            billing_day = intOrNull(c, "billing_day"),
            repayment_day = intOrNull(c, "repayment_day")
        )

        private fun values(g: SavingsGoal) = ContentValues().apply {
            put("id", g.id); put("name", g.name); put("target_minor", g.target_minor)
            put("account_id", g.account_id); put("currency", g.currency); put("icon", g.icon)
            put("created_at", g.created_at); put("updated_at", g.updated_at)
        }

        private fun toSavingsGoal(c: Cursor) = SavingsGoal(
            id = str(c, "id"), name = str(c, "name"),
            target_minor = longCol(c, "target_minor"),
            account_id = str(c, "account_id"), currency = str(c, "currency"), icon = str(c, "icon"),
            created_at = longCol(c, "created_at"), updated_at = longCol(c, "updated_at")
        )

        private fun values(e: SavingsEntry) = ContentValues().apply {
            put("id", e.id); put("goal_id", e.goal_id); put("amount_minor", e.amount_minor)
            putNull("account_id"); e.account_id?.let { put("account_id", it) }
            put("occurred_at", e.occurred_at)
            putNull("request_id"); e.request_id?.let { put("request_id", it) }
            put("created_at", e.created_at); put("updated_at", e.updated_at)
            putNull("deleted_at"); e.deleted_at?.let { put("deleted_at", it) }
        }

        private fun toSavingsEntry(c: Cursor) = SavingsEntry(
            id = str(c, "id"), goal_id = str(c, "goal_id"),
            amount_minor = longCol(c, "amount_minor"),
            account_id = strOrNull(c, "account_id"),
            occurred_at = longCol(c, "occurred_at"),
            request_id = strOrNull(c, "request_id"),
            created_at = longCol(c, "created_at"), updated_at = longCol(c, "updated_at"),
            deleted_at = longOrNull(c, "deleted_at")
        )

        /**
         * Both JSON columns are parsed inside runCatching, so unparseable installment or
         * import_meta text reads as null rather than failing the whole load. tag_ids has no such
         * guard and throws on malformed text.
         */
        private fun toTxn(c: Cursor) = Transaction(
            id = str(c, "id"), type = str(c, "type"), amount_minor = longCol(c, "amount_minor"),
            occurred_at = longCol(c, "occurred_at"),
            category_id = strOrNull(c, "category_id"),
            account_id = strOrNull(c, "account_id"),
            from_account_id = strOrNull(c, "from_account_id"),
            to_account_id = strOrNull(c, "to_account_id"),
            merchant = str(c, "merchant"), note = str(c, "note"),
            tag_ids = tagIdsFrom(str(c, "tag_ids")),
            transfer_group_id = strOrNull(c, "transfer_group_id"),
            request_id = strOrNull(c, "request_id"), status = str(c, "status"),
            created_at = longCol(c, "created_at"), updated_at = longCol(c, "updated_at"),
            deleted_at = longOrNull(c, "deleted_at"),
            favorite = boolCol(c, "favorite"), auto_source = strOrNull(c, "auto_source"),
            installment = strOrNull(c, "installment")?.let { runCatching { installmentFromJson(JSONObject(it)) }.getOrNull() },
            import_meta = strOrNull(c, "import_meta")?.let { runCatching { importMetaFromJson(JSONObject(it)) }.getOrNull() },
            affects_balance = boolCol(c, "affects_balance")
        )

        private fun values(c: Category) = ContentValues().apply {
            put("id", c.id); put("name", c.name); put("type", c.type)
            putNull("parent_id"); c.parent_id?.let { put("parent_id", it) }
            put("icon", c.icon); put("color", c.color); put("sort_order", c.sort_order)
            put("is_system", c.is_system)
            putNull("archived_at"); c.archived_at?.let { put("archived_at", it) }
            put("tag_ids", tagIdsJson(c.tag_ids))
        }

        private fun values(t: Tag) = ContentValues().apply {
            put("id", t.id); put("name", t.name); put("color", t.color)
        }

        private fun toCategory(c: Cursor) = Category(
            id = str(c, "id"), name = str(c, "name"), type = str(c, "type"),
            parent_id = strOrNull(c, "parent_id"),
            icon = str(c, "icon"), color = str(c, "color"),
            sort_order = intCol(c, "sort_order"), is_system = boolCol(c, "is_system"),
            archived_at = longOrNull(c, "archived_at"),
            tag_ids = tagIdsFrom(str(c, "tag_ids"))
        )

        /**
         * Null timestamps are written as JSONObject.NULL, so the keys always exist and
         * readSyncState's isNull checks turn them back into null.
         */
        private val SyncState.json: String
            get() = JSONObject().apply {
                put("code", code)
                put("endpoint", endpoint)
                put("lastRevision", lastRevision)
                put("dirtySince", dirtySince ?: JSONObject.NULL)
                put("lastSyncAt", lastSyncAt ?: JSONObject.NULL)
                put("autoPush", autoPush)
            }.toString()
    }
}
