package co.gallevex.adblock.list

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface RuleSourceDao {
    /**
     * Disables every source of the mode, then stores the given ones with their enabled flag.
     * Sources left out stay stored but disabled. A source already stored keeps its row, so its
     * ruleId and downloaded data survive.
     */
    @Transaction
    suspend fun updateFilters(mode: String, rules: List<RuleSourceDbEntry>) {
        updateModeEnabled(mode, false)
        rules.forEach {
            insertRule(it)
            updateEnabled(it.mode, it.url, it.enabled)
        }
    }

    @Query("UPDATE RuleSources SET enabled = :enabled WHERE mode = :mode")
    suspend fun updateModeEnabled(mode: String, enabled: Boolean)

    @Query("UPDATE RuleSources SET enabled = :enabled WHERE mode = :mode AND url = :url")
    suspend fun updateEnabled(mode: String, url: String, enabled: Boolean)

    /**
     * IGNORE leaves an existing (mode, url) row in place; REPLACE would give it a new ruleId.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRule(rule: RuleSourceDbEntry)

    @Transaction
    @Query("SELECT * FROM RuleSources WHERE mode = :mode")
    suspend fun getRulesWithData(mode: String): List<RuleWithData>

    /**
     * Looks a source up by its url, the id that readSourceFilters hands out.
     */
    @Transaction
    @Query("SELECT * FROM RuleSources WHERE url = :url AND mode = :mode")
    suspend fun getRuleWithData(url: String, mode: String): RuleWithData?

    /**
     * Replaces the source's previous data row, keyed by ruleId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRulesData(data: RuleDbData)
}
