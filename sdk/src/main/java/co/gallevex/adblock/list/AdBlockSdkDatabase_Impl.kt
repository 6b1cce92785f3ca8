/*
 * Defines the Room database behind the rule store: three tables (RuleSources, rulesData and
 * ManualRules) that it creates or drops on a SQLite connection, and a check that the schema on
 * disk matches them. Room calls createOpenDelegate when it opens the file. On open the delegate
 * attaches the invalidation tracker, and onValidateSchema compares the expected TableInfo of each
 * table with what TableInfo.read finds, stopping at the first table that differs. The tracker,
 * clearAllTables and the schema all name the same three tables, so adding a table means updating
 * each of these places. Each DAO is built on first request and then shared for the life of this
 * database instance.
 */
package co.gallevex.adblock.list

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class AdBlockSdkDatabase_Impl : AdBlockSdkDatabase() {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to ruleSourceDao() still
     * create only one RuleSourceDao_Impl, and later calls reuse it.
     */
    private val _ruleSourceDao: Lazy<RuleSourceDao> = lazy { RuleSourceDao_Impl(this) }

    private val _manualRuleDao: Lazy<ManualRuleDao> = lazy { ManualRuleDao_Impl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The first hash string must equal the identity hash that createAllTables writes into
        // room_master_table, because Room compares the stored value with this one on open; the 1
        // is the schema version.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "1dffa4b7cc78823bdaa9340133e62503", "b268cac985cbd0294c0e38c310c8b1f5") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // The unique index on (mode, url) lets the same url appear under different modes,
                // but only once within a mode; a REPLACE insert that repeats a pair removes the
                // old row first.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `RuleSources` (`ruleId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mode` TEXT NOT NULL, `url` TEXT NOT NULL, `enabled` INTEGER NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_RuleSources_mode_url` ON `RuleSources` (`mode`, `url`)")
                // rulesData declares no foreign key to RuleSources, so SQLite neither enforces nor
                // cascades the shared ruleId; its ruleId is not autoincremented and must be
                // supplied.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `rulesData` (`ruleId` INTEGER NOT NULL, `lastUpdate` INTEGER NOT NULL, `file` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `expireAt` INTEGER NOT NULL, PRIMARY KEY(`ruleId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `ManualRules` (`ruleId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mode` TEXT NOT NULL, `url` TEXT NOT NULL, `enabled` INTEGER NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ManualRules_mode_url` ON `ManualRules` (`mode`, `url`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // A single fixed row id means INSERT OR REPLACE overwrites the stored hash instead
                // of adding a second row.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1dffa4b7cc78823bdaa9340133e62503')")
            }

            // Only the three entity tables are dropped; room_master_table stays.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `RuleSources`")
                connection.execSQL("DROP TABLE IF EXISTS `rulesData`")
                connection.execSQL("DROP TABLE IF EXISTS `ManualRules`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // Attaches change tracking to this connection so that writes to the three tables
                // can notify observers from the first query on.
                this@AdBlockSdkDatabase_Impl.internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // No FTS tables are declared here, so this call has nothing of this schema's to
                // remove.
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Every expected column is NOT NULL with no default, and ruleId has primary key
            // position 1 while all others have 0. For example, if an existing RuleSources table
            // stored url as nullable, equals would fail and opening would stop with the
            // Expected/Found message.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsRuleSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsRuleSources.put("ruleId", TableInfo.Column("ruleId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRuleSources.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRuleSources.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRuleSources.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysRuleSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesRuleSources: MutableSet<TableInfo.Index> = mutableSetOf()
                // The index matches only if its name, its unique flag, the column order (mode,
                // url) and both ASC orders are all the same as on disk.
                _indicesRuleSources.add(TableInfo.Index("index_RuleSources_mode_url", true, listOf("mode", "url"), listOf("ASC", "ASC")))
                val _infoRuleSources: TableInfo = TableInfo("RuleSources", _columnsRuleSources, _foreignKeysRuleSources, _indicesRuleSources)
                val _existingRuleSources: TableInfo = TableInfo.read(connection, "RuleSources")
                // The method returns at the first mismatch, so later tables are not checked and
                // the message names just this one.
                if (!_infoRuleSources.equals(_existingRuleSources)) {
                    return RoomOpenDelegate.ValidationResult(false, "RuleSources(co.gallevex.adblock.list.RuleSourceDbEntry).\n Expected:\n" + _infoRuleSources + "\n" + " Found:\n" + _existingRuleSources)
                }
                val _columnsRulesData: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsRulesData.put("ruleId", TableInfo.Column("ruleId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRulesData.put("lastUpdate", TableInfo.Column("lastUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRulesData.put("file", TableInfo.Column("file", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRulesData.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRulesData.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRulesData.put("expireAt", TableInfo.Column("expireAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysRulesData: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesRulesData: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoRulesData: TableInfo = TableInfo("rulesData", _columnsRulesData, _foreignKeysRulesData, _indicesRulesData)
                val _existingRulesData: TableInfo = TableInfo.read(connection, "rulesData")
                if (!_infoRulesData.equals(_existingRulesData)) {
                    return RoomOpenDelegate.ValidationResult(false, "rulesData(co.gallevex.adblock.list.RuleDbData).\n Expected:\n" + _infoRulesData + "\n" + " Found:\n" + _existingRulesData)
                }
                val _columnsManualRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsManualRules.put("ruleId", TableInfo.Column("ruleId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsManualRules.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsManualRules.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsManualRules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysManualRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesManualRules: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesManualRules.add(TableInfo.Index("index_ManualRules_mode_url", true, listOf("mode", "url"), listOf("ASC", "ASC")))
                val _infoManualRules: TableInfo = TableInfo("ManualRules", _columnsManualRules, _foreignKeysManualRules, _indicesManualRules)
                val _existingManualRules: TableInfo = TableInfo.read(connection, "ManualRules")
                if (!_infoManualRules.equals(_existingManualRules)) {
                    return RoomOpenDelegate.ValidationResult(false, "ManualRules(co.gallevex.adblock.list.ManualRuleDbEntry).\n Expected:\n" + _infoManualRules + "\n" + " Found:\n" + _existingManualRules)
                }
                // Reached only when all three tables match exactly.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // There are no shadow tables or views, so observers are notified only for these three
        // table names, which must match the created tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "RuleSources", "rulesData", "ManualRules")
    }

    public override fun clearAllTables() {
        // The false tells Room that no table uses foreign keys, which agrees with the empty
        // foreign key sets in the schema check.
        super.performClear(false, "RuleSources", "rulesData", "ManualRules")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Room checks when it builds the database that the converters listed for each DAO were
        // provided.
        _typeConvertersMap.put(RuleSourceDao::class, RuleSourceDao_Impl.requiredConverters)
        _typeConvertersMap.put(ManualRuleDao::class, ManualRuleDao_Impl.requiredConverters)
        return _typeConvertersMap
    }

    /**
     * No auto migrations are declared, so both this set and the migration list below stay empty at
     * version 1.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    public override fun ruleSourceDao(): RuleSourceDao = _ruleSourceDao.value

    public override fun manualRulesDao(): ManualRuleDao = _manualRuleDao.value
}
