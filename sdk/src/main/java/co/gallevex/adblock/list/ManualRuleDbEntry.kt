/*
 * Room entity for the ManualRules table, storing one manual rule string with its mode and an
 * enabled flag.
 */
package co.gallevex.adblock.list

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one row per mode and url pair, so the same rule text may exist under two
 * modes.
 */
@Entity(
    tableName = "ManualRules",
    indices = [
        Index(value = ["mode", "url"], unique = true)
    ]
)
data class ManualRuleDbEntry(
    @PrimaryKey(autoGenerate = true)
    val ruleId: Long = 0,
    @ColumnInfo(name = "mode")
    val mode: String,
    @ColumnInfo(name = "url")
    val rule: String,
    @ColumnInfo(name = "enabled")
    val enabled: Boolean
)
