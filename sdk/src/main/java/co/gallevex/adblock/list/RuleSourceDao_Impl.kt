/*
 * Room-style implementation of RuleSourceDao over two tables: RuleSources, with one row per (mode,
 * url) source, and rulesData, which holds downloaded data keyed by its source's ruleId. Writes go
 * through two insert adapters built in init, IGNORE for sources and REPLACE for data, and through
 * UPDATE statements run in write transactions. Both reads step the sources query twice. The first
 * pass gathers ruleIds, which a shared helper turns into one IN query on rulesData; the second
 * builds each RuleWithData, whose data is null when no row matched.
 */
package co.gallevex.adblock.list

import androidx.collection.LongSparseArray
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class RuleSourceDao_Impl(
    __db: RoomDatabase,
) : RuleSourceDao {
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every insertRule call.
     */
    private val __insertAdapterOfRuleSourceDbEntry: EntityInsertAdapter<RuleSourceDbEntry>

    /**
     * Built once in init and reused by every insertRulesData call.
     */
    private val __insertAdapterOfRuleDbData: EntityInsertAdapter<RuleDbData>

    init {
        this.__db = __db
        this.__insertAdapterOfRuleSourceDbEntry = object : EntityInsertAdapter<RuleSourceDbEntry>() {
            // nullif turns ruleId 0 into NULL, so SQLite generates the key; an existing
            // (mode, url) row is left as it is.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `RuleSources` (`ruleId`,`mode`,`url`,`enabled`) VALUES (nullif(?, 0),?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: RuleSourceDbEntry) {
                // ruleId 0 means a new source. With IGNORE, an already stored (mode, url) keeps
                // its enabled flag, which is why updateFilters calls updateEnabled after
                // insertRule.
                statement.bindLong(1, entity.ruleId)
                statement.bindText(2, entity.mode)
                statement.bindText(3, entity.url)
                val _tmp: Int = if (entity.enabled) 1 else 0
                statement.bindLong(4, _tmp.toLong())
            }
        }
        this.__insertAdapterOfRuleDbData = object : EntityInsertAdapter<RuleDbData>() {
            // REPLACE deletes the conflicting row and inserts the new one, so every column is
            // rewritten rather than merged.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rulesData` (`ruleId`,`lastUpdate`,`file`,`title`,`description`,`expireAt`) VALUES (?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: RuleDbData) {
                // The entity's id becomes ruleId, which ties the data row to its source and is the
                // key the relation helper matches on.
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.lastUpdate)
                statement.bindText(3, entity.file)
                statement.bindText(4, entity.title)
                statement.bindText(5, entity.description)
                statement.bindLong(6, entity.expireAt)
            }
        }
    }

    /**
     * Runs as a write transaction (read-only false, in-transaction true).
     */
    public override suspend fun insertRule(rule: RuleSourceDbEntry): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRuleSourceDbEntry.insert(_connection, rule)
    }

    public override suspend fun insertRulesData(data: RuleDbData): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRuleDbData.insert(_connection, data)
    }

    /**
     * Runs the interface's default body in one transaction.
     */
    public override suspend fun updateFilters(mode: String, rules: List<RuleSourceDbEntry>): Unit = performInTransactionSuspending(__db) {
        // Example: mode "m" has stored sources a (enabled) and b (disabled), and the rules are [a
        // true, c true]. All of m is disabled first. Then a keeps its row and ruleId and is
        // enabled again, c is inserted enabled, and b stays disabled. The calls dispatch to this
        // class's overrides, so all three steps share the transaction.
        super@RuleSourceDao_Impl.updateFilters(mode, rules)
    }

    /**
     * Touches every source of the mode, enabled or not. No matching rows is not an error.
     */
    public override suspend fun updateModeEnabled(mode: String, enabled: Boolean) {
        val _sql: String = "UPDATE RuleSources SET enabled = ? WHERE mode = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmp: Int = if (enabled) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 2
                _stmt.bindText(_argIndex, mode)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets the flag of the one source found by mode and url. If none matches, nothing changes.
     */
    public override suspend fun updateEnabled(mode: String, url: String, enabled: Boolean) {
        val _sql: String = "UPDATE RuleSources SET enabled = ? WHERE mode = ? AND url = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmp: Int = if (enabled) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 2
                _stmt.bindText(_argIndex, mode)
                _argIndex = 3
                _stmt.bindText(_argIndex, url)
                // One step runs the UPDATE, which returns no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun getRulesWithData(mode: String): List<RuleWithData> {
        val _sql: String = "SELECT * FROM RuleSources WHERE mode = ?"
        // Read-only but in a transaction, so the sources query and the rulesData query see the
        // same database state.
        return performSuspending(__db, true, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                // Columns are found by name because of SELECT *, and a missing one throws.
                val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
                val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
                // First pass collects the ruleIds, then their rulesData rows are fetched and the
                // statement is stepped again to build the results.
                val _collectionData: LongSparseArray<RuleDbData?> = LongSparseArray<RuleDbData?>()
                // First pass: each ruleId becomes a key with a null value, the slot that the
                // helper fills.
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfRuleId)
                    _collectionData.put(_tmpKey, null)
                }
                // reset rewinds the statement to its first row while keeping the bound mode, so
                // the second pass rereads the same rows.
                _stmt.reset()
                __fetchRelationshiprulesDataAscoGallevexAdblockListRuleDbData(_connection, _collectionData)
                val _result: MutableList<RuleWithData> = mutableListOf()
                while (_stmt.step()) {
                    val _item: RuleWithData
                    val _tmpRule: RuleSourceDbEntry
                    val _tmpRuleId: Long
                    _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId)
                    val _tmpMode: String
                    _tmpMode = _stmt.getText(_columnIndexOfMode)
                    val _tmpUrl: String
                    _tmpUrl = _stmt.getText(_columnIndexOfUrl)
                    val _tmpEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
                    _tmpEnabled = _tmp != 0
                    _tmpRule = RuleSourceDbEntry(_tmpRuleId, _tmpMode, _tmpUrl, _tmpEnabled)
                    val _tmpData: RuleDbData?
                    val _tmpKey_1: Long
                    // ruleId is read again as the lookup key for the data filled in between the
                    // passes.
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfRuleId)
                    // get returns null for a source without a rulesData row, and that null becomes
                    // RuleWithData's data.
                    _tmpData = _collectionData.get(_tmpKey_1)
                    _item = RuleWithData(_tmpRule, _tmpData)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same two-pass scheme as getRulesWithData, but only the first matching row is turned
     * into a result.
     */
    public override suspend fun getRuleWithData(url: String, mode: String): RuleWithData? {
        val _sql: String = "SELECT * FROM RuleSources WHERE url = ? AND mode = ?"
        return performSuspending(__db, true, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, url)
                _argIndex = 2
                _stmt.bindText(_argIndex, mode)
                val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
                val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
                val _collectionData: LongSparseArray<RuleDbData?> = LongSparseArray<RuleDbData?>()
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfRuleId)
                    _collectionData.put(_tmpKey, null)
                }
                _stmt.reset()
                __fetchRelationshiprulesDataAscoGallevexAdblockListRuleDbData(_connection, _collectionData)
                val _result: RuleWithData?
                if (_stmt.step()) {
                    val _tmpRule: RuleSourceDbEntry
                    val _tmpRuleId: Long
                    _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId)
                    val _tmpMode: String
                    _tmpMode = _stmt.getText(_columnIndexOfMode)
                    val _tmpUrl: String
                    _tmpUrl = _stmt.getText(_columnIndexOfUrl)
                    val _tmpEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
                    _tmpEnabled = _tmp != 0
                    _tmpRule = RuleSourceDbEntry(_tmpRuleId, _tmpMode, _tmpUrl, _tmpEnabled)
                    val _tmpData: RuleDbData?
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfRuleId)
                    _tmpData = _collectionData.get(_tmpKey_1)
                    _result = RuleWithData(_tmpRule, _tmpData)
                } else {
                    // No row for url and mode gives null rather than an exception.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Fills each ruleId key of the map with its rulesData row; keys without a row keep null.
     */
    private fun __fetchRelationshiprulesDataAscoGallevexAdblockListRuleDbData(_connection: SQLiteConnection, _map: LongSparseArray<RuleDbData?>) {
        // No sources means no keys, so no IN () query is built.
        if (_map.isEmpty()) {
            return
        }
        // SQLite limits bound parameters, so larger key sets are fetched in chunks.
        if (_map.size() > 999) {
            // The Room helper hands sub-maps of at most 999 keys back to this function and copies
            // their filled values into _map. For example, 2,500 keys run three queries of 999, 999
            // and 502 keys.
            recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
                __fetchRelationshiprulesDataAscoGallevexAdblockListRuleDbData(_connection, _tmpMap)
            }
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        // The column list is spelled out so that the fixed indexes below match it.
        _stringBuilder.append("SELECT `ruleId`,`lastUpdate`,`file`,`title`,`description`,`expireAt` FROM `rulesData` WHERE `ruleId` IN (")
        val _inputSize: Int = _map.size()
        // Adds one comma-separated ? per key, so three keys give IN (?,?,?).
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        // The SQL is built per call because the number of placeholders follows the key count.
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Keys are bound in the map's index order starting at parameter 1, matching the
        // placeholders one for one.
        for (i in 0 until _map.size()) {
            val _item: Long = _map.keyAt(i)
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        try {
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "ruleId")
            // With no ruleId column, nothing is filled and every key keeps null.
            if (_itemKeyIndex == -1) {
                return
            }
            // These fixed positions follow the explicit column list in the SELECT above; they are
            // not looked up.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfLastUpdate: Int = 1
            val _columnIndexOfFile: Int = 2
            val _columnIndexOfTitle: Int = 3
            val _columnIndexOfDescription: Int = 4
            val _columnIndexOfExpireAt: Int = 5
            while (_stmt.step()) {
                val _tmpKey: Long
                _tmpKey = _stmt.getLong(_itemKeyIndex)
                // Rows whose key was not asked for are skipped.
                if (_map.containsKey(_tmpKey)) {
                    val _item_1: RuleDbData
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpLastUpdate: Long
                    _tmpLastUpdate = _stmt.getLong(_columnIndexOfLastUpdate)
                    val _tmpFile: String
                    _tmpFile = _stmt.getText(_columnIndexOfFile)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpDescription: String
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    val _tmpExpireAt: Long
                    _tmpExpireAt = _stmt.getLong(_columnIndexOfExpireAt)
                    _item_1 = RuleDbData(_tmpId, _tmpLastUpdate, _tmpFile, _tmpTitle, _tmpDescription, _tmpExpireAt)
                    // put replaces the null placeholder under the same ruleId. A second row with
                    // that key would overwrite the first.
                    _map.put(_tmpKey, _item_1)
                }
            }
        } finally {
            // The statement is closed even when reading a row throws.
            _stmt.close()
        }
    }

    public companion object {
        /**
         * No type converters are needed: every column is a Long, String or Boolean.
         */
        public val requiredConverters: List<KClass<*>> = emptyList()
    }
}
