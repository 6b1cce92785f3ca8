/*
 * Room database over three entity tables, with DAOs for rule sources and manual rules.
 */
package co.gallevex.adblock.list

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [RuleSourceDbEntry::class, RuleDbData::class, ManualRuleDbEntry::class], version = 1)
abstract class AdBlockSdkDatabase : RoomDatabase() {
    abstract fun ruleSourceDao(): RuleSourceDao

    abstract fun manualRulesDao(): ManualRuleDao
}
