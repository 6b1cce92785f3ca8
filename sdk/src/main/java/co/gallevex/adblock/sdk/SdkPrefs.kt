package co.gallevex.adblock.sdk

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The SDK's settings, kept in the app's private SharedPreferences.
 */
internal class SdkPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("gallevex_adblock_sdk", Context.MODE_PRIVATE)

    fun string(key: String): StringPref = StringPref(key)

    inner class StringPref(private val key: String) {
        suspend fun get(default: String): String = withContext(Dispatchers.IO) {
            prefs.getString(key, default) ?: default
        }

        /**
         * Written with commit, so the value is stored when this returns.
         */
        suspend fun save(value: String) {
            withContext(Dispatchers.IO) {
                prefs.edit().putString(key, value).commit()
            }
        }
    }
}
