/*
 * Room entity for the RuleSources table, storing a rule source url with its mode and an enabled
 * flag.
 */
package co.gallevex.adblock.list

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "RuleSources",
    indices = [
        Index(value = ["mode", "url"], unique = true)
    ]
)
/**
 * A ruleId of 0 lets Room generate the key on insert; the unique index rejects a repeated mode and
 * url pair.
 */
data class RuleSourceDbEntry(
    @PrimaryKey(autoGenerate = true)
    val ruleId: Long = 0,
    @ColumnInfo(name = "mode")
    val mode: String,
    @ColumnInfo(name = "url")
    val url: String,
    @ColumnInfo(name = "enabled")
    val enabled: Boolean
)
