/*
 * Room-style implementation of ManualRuleDao over the ManualRules table (ruleId, mode, url,
 * enabled). Inserts reuse one adapter built in init, whose statement replaces a conflicting row.
 * Each query method prepares a statement, binds its arguments in order, steps it and closes it in
 * finally. performBlocking and performSuspending take the database, a read-only flag and an
 * in-transaction flag, so writes run in write transactions and getRules runs as a plain read.
 */
package co.gallevex.adblock.list

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class ManualRuleDao_Impl(
    __db: RoomDatabase,
) : ManualRuleDao {
    private val __db: RoomDatabase

    /**
     * Compiled from createQuery, with bind called once per entity, so insertRules with three rules
     * binds and steps the prepared statement three times.
     */
    private val __insertAdapterOfManualRuleDbEntry: EntityInsertAdapter<ManualRuleDbEntry>

    init {
        this.__db = __db
        this.__insertAdapterOfManualRuleDbEntry = object : EntityInsertAdapter<ManualRuleDbEntry>() {
            // nullif turns ruleId 0 into NULL, so SQLite generates the key.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ManualRules` (`ruleId`,`mode`,`url`,`enabled`) VALUES (nullif(?, 0),?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ManualRuleDbEntry) {
                statement.bindLong(1, entity.ruleId)
                statement.bindText(2, entity.mode)
                // The entity's rule text is stored in the url column, and getRules reads it back
                // from there.
                statement.bindText(3, entity.rule)
                // Booleans are stored as 1 or 0, and getRules turns any non-zero value back into
                // true.
                val _tmp: Int = if (entity.enabled) 1 else 0
                statement.bindLong(4, _tmp.toLong())
            }
        }
    }

    /**
     * Blocking, so it must not run on the main thread.
     */
    public override fun insertRules(vararg rules: ManualRuleDbEntry): Unit = performBlocking(__db, false, true) { _connection ->
        __insertAdapterOfManualRuleDbEntry.insert(_connection, rules)
    }

    /**
     * Runs the interface's default body in one transaction.
     */
    public override suspend fun updateFilters(mode: String, rules: List<ManualRuleDbEntry>): Unit = performInTransactionSuspending(__db) {
        // super@ManualRuleDao_Impl selects the interface's default implementation rather than this
        // override, which would recurse.
        super@ManualRuleDao_Impl.updateFilters(mode, rules)
    }

    public override suspend fun updateModeEnabled(mode: String, enabled: Boolean) {
        val _sql: String = "update manualrules set enabled=? where mode=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmp: Int = if (enabled) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 2
                _stmt.bindText(_argIndex, mode)
                // A single step executes the UPDATE. A mode with no rows changes nothing and
                // raises no error.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the mode's rows in the order SQLite yields them, or an empty list when the mode has
     * none.
     */
    public override suspend fun getRules(mode: String): List<ManualRuleDbEntry> {
        val _sql: String = "SELECT * FROM manualrules where mode=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                // Columns are looked up by name because the query uses SELECT *. A missing column
                // throws instead of reading a wrong position.
                val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
                val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
                val _result: MutableList<ManualRuleDbEntry> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ManualRuleDbEntry
                    val _tmpRuleId: Long
                    _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId)
                    val _tmpMode: String
                    _tmpMode = _stmt.getText(_columnIndexOfMode)
                    val _tmpRule: String
                    _tmpRule = _stmt.getText(_columnIndexOfRule)
                    val _tmpEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
                    _tmpEnabled = _tmp != 0
                    _item = ManualRuleDbEntry(_tmpRuleId, _tmpMode, _tmpRule, _tmpEnabled)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * No type converters are needed: every column is a Long, String or Boolean.
         */
        public val requiredConverters: List<KClass<*>> = emptyList()
    }
}
