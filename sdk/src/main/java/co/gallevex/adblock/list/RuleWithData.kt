/*
 * Pairs a rule source with the RuleDbData row that has the same ruleId, or null if no such row
 * exists.
 */
package co.gallevex.adblock.list

import androidx.room.Embedded
import androidx.room.Relation

data class RuleWithData(
    @Embedded val rule: RuleSourceDbEntry,
    @Relation(
        parentColumn = "ruleId",
        entityColumn = "ruleId"
    )
    val data: RuleDbData?,
)
