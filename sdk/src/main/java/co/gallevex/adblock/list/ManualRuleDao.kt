/*
 * Room access to ManualRules, where each mode's rules are replaced as one batch inside a single
 * transaction.
 */
package co.gallevex.adblock.list

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ManualRuleDao {
	// Disables every rule of the mode, then inserts (or replaces) the given ones.
	@Transaction
	suspend fun updateFilters(
		mode: String, rules: List<ManualRuleDbEntry>
	) {
		// Rules of this mode that are not in the list stay in the table but disabled. A listed
		// rule ends up enabled only if its own entry says so, and an empty list leaves every rule
		// of the mode disabled.
		updateModeEnabled(mode, false)
		rules.forEach {
			insertRules(it)
		}
	}


	@Query("update manualrules set enabled=:enabled where mode=:mode")
	suspend fun updateModeEnabled(mode: String, enabled: Boolean)

	/**
	 * REPLACE works against the unique (mode, url) index, so an entry with an existing pair
	 * deletes that row and inserts this one.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertRules(vararg rules: ManualRuleDbEntry)

	/**
	 * Returns disabled rows as well as enabled ones.
	 */
	@Query("SELECT * FROM manualrules where mode=:mode")
	suspend fun getRules(mode: String): List<ManualRuleDbEntry>
}
