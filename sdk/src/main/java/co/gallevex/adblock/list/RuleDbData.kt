/*
 * Room entity for the rulesData table, holding a file reference, title, description and two long
 * values for one rule source.
 */
package co.gallevex.adblock.list

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "rulesData",
    primaryKeys = [
        "ruleId"
    ]
)
data class RuleDbData(
    @ColumnInfo(name = "ruleId")
    val id: Long,
    @ColumnInfo(name = "lastUpdate")
    val lastUpdate: Long,
    @ColumnInfo(name = "file")
    val file: String,
    @ColumnInfo(name = "title")
    val title: String,
    @ColumnInfo(name = "description")
    val description: String,
    @ColumnInfo(name = "expireAt")
    val expireAt: Long
)
