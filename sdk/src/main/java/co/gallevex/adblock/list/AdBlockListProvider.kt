/*
 * Serves ad-block filter settings and downloaded filter files to other code through
 * ContentProvider.call; every CRUD entry point throws. Each request names an action and passes a
 * Bundle whose mode string partitions the source and manual rules kept in a Room database. The
 * apply action stores a RulesConfig for a mode. The load action downloads one source list when
 * that source is enabled and its file is missing, expired or forced, then records the file path
 * and expiry. The read actions return FilterContent entries that point at those files.
 */
package co.gallevex.adblock.list

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.room.Room
import co.gallevex.adblock.sdk.FilterContent
import co.gallevex.adblock.sdk.Logger
import co.gallevex.adblock.sdk.RulesConfig
import co.gallevex.adblock.sdk.getParcelableCompat
import co.gallevex.adblock.sdk.list.R
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

class AdBlockListProvider : ContentProvider() {
    companion object {
        const val ACTION_READ_FILTERS = "readFilters"
        const val ACTION_READ_SOURCE_FILTERS = "readSourceFilters"
        const val ACTION_LOAD_FILTER = "loadFilter"
        const val ACTION_APPLY_FILTERS = "applyFilters"
        const val ARG_MODE = "mode"
        const val ARG_ID = "id"
        const val ARG_FORCE = "force"
        const val ARG_CONFIG = "config"
        const val ARG_CONTENT = "content"
        /**
         * Maps short list ids to file names on the default host; realUrl turns a stored url equal
         * to an id into a download address, so a stored "easylist" is fetched from baseUrl +
         * "/filters/easylist.txt".
         */
        val IDS: List<Id> = listOf(
            Id("i_dont_care_cookies", "abp.txt"),
            Id("abp_filters", "abp-filters-anti-cv.txt"),
            Id("abpindo", "abpindo.txt"),
            Id("abpvn_list", "abpvn.txt"),
            Id("bulgarian_adblock_list", "adblock_bg.txt"),
            Id("spam404_adblock", "adblock-list.txt"),
            Id("adblock_warning_removal_list", "antiadblockfilters.txt"),
            Id("ru_adList_bitblock", "bitblock.txt"),
            Id("brave_firstparty", "brave-firstparty.txt"),
            Id("brave_iOS_specific_filters", "brave-ios-specific.txt"),
            Id("brave_social", "brave-social.txt"),
            Id("cjx_annoyance", "cjx-annoyance.txt"),
            Id("easylist", "easylist.txt"),
            Id("easyList_china", "easylistchina.txt"),
            Id("easylist_dutch", "easylistdutch.txt"),
            Id("easylist_germany", "easylistgermany.txt"),
            Id("easyList_hebrew", "EasyListHebrew.txt"),
            Id("easyList_italy", "easylistitaly.txt"),
            Id("easylist_polish", "easylistpolish.txt"),
            Id("easylist_spanish", "easylistspanish.txt"),
            Id("easy_lithuania", "easylistlithuania.txt"),
            Id("easyprivacy", "easyprivacy.txt"),
            Id("fanboy_annoyance", "fanboy-annoyance.txt"),
            Id("fanboy_antifacebook", "fanboy-antifacebook.txt"),
            Id("fanboy_antifonts", "fanboy-antifonts.txt"),
            Id("fanboy_cookiemonster", "fanboy-cookiemonster.txt"),
            Id("fanboy_spanish", "fanboy-espanol.txt"),
            Id("fanboy_mobile_notifications", "fanboy-mobile-notifications.txt"),
            Id("fanboy_social", "fanboy-social.txt"),
            Id("fanboy_swedish", "fanboy-swedish.txt"),
            Id("fanboy_vietnamese", "fanboy-vietnam.txt"),
            Id("adblock_iran", "filter.txt"),
            Id("easylist_czech_slovak", "filters.txt"),
            Id("no_ads_x_files", "filtri.txt"),
            Id("adblock_list_finland", "Finland_adb.txt"),
            Id("frellwits_swedish", "Frellwits-Swedish-Filter.txt"),
            Id("hufilter_ubo", "hufilter-ublock.txt"),
            Id("kad_scams", "KAD.txt"),
            Id("latvian_list", "latvian-list.txt"),
            Id("eesti_saitidele_kohandatud", "list.txt"),
            Id("liste_ar", "liste_ar.txt"),
            Id("liste_fr", "liste_fr.txt"),
            Id("nocoin_adblock", "nocoin.txt"),
            Id("dandelion_nordic_filters", "NordicFiltersAdGuard.txt"),
            Id("ro_adblock_filters", "road-block-filters.txt"),
            Id("romanian_adblock_list", "rolist.txt"),
            Id("rolist_2", "rolist2.txt"),
            Id("yoyo_adservers", "serverlist.phphostformat=adblockplusshowintro=1mimetype=plaintext"),
            Id("thai_ads_filters", "subscription.txt"),
            Id("web_annoyances_ultralist", "ultralist.txt"),
            Id("malicious_url_blocklist", "urlhaus-filter-ag.txt"),
            Id("greek_adblock_filter", "void-gr-filters.txt"),
            Id("youslist", "youslist.txt")
        )

        /**
         * Pairs a list id with the file name appended after "/filters/" on the base URL.
         */
        data class Id(val id: String, val fileName: String)
    }

    private val logger = Logger.create("AdBlockListProvider")

    /**
     * Created on first use because context is only available once the provider is attached;
     * context!! throws if it is still null.
     */
    private val adBlockListDownloader: AdBlockListDownloader by lazy {
        AdBlockListDownloader(context!!, OkHttpClient.Builder().build())
    }

    private val baseUrl: String by lazy {
        context!!.getString(R.string.gallevex_default_base_url)
    }

    /**
     * Built lazily on the first call, so onCreate stays cheap; the database file is named
     * "rules-database".
     */
    private val db: AdBlockSdkDatabase by lazy {
        Room.databaseBuilder(context!!, AdBlockSdkDatabase::class.java, "rules-database")
            .build()
    }

    /**
     * Only call() is supported, and each CRUD method here rejects its request.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Not implemented")
    }

    /**
     * Does no work at startup, which is why the database, downloader and base URL are all lazy.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException("Not implemented")
    }

    /**
     * The action runs inside runBlocking, so the caller's thread waits for database and network
     * work. A non-null Bundle from the block is returned at once; a null result falls through to
     * super.call.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        runBlocking {
            when (method) {
                ACTION_READ_FILTERS -> {
                    // A missing mode becomes the empty string, which is then used as an ordinary
                    // mode key.
                    val mode = extras?.getString(ARG_MODE) ?: ""
                    val sourceFilters = db.ruleSourceDao().getRulesWithData(mode)
                    val ret = ArrayList<FilterContent>()
                    // A source that has never been downloaded has no data row, so its file path is
                    // the empty string.
                    ret.addAll(sourceFilters.map { FilterContent(it.rule.url, it.data?.file?: "", it.rule.enabled) })

                    val manualFilters = db.manualRulesDao().getRules(mode)
                    // The "manual" entry is added only when at least one manual rule is enabled,
                    // and its file is rewritten on each read.
                    if (manualFilters.any { it.enabled }) {
                        val combined = combineManual(mode, manualFilters)
                        ret.add(FilterContent("manual", combined.absolutePath, true))
                    }
                    return@runBlocking bundleOf(ARG_CONTENT to ret.toTypedArray())
                }

                ACTION_APPLY_FILTERS -> {
                    val mode = extras?.getString(ARG_MODE) ?: ""
                    // A missing config is treated as empty source and manual lists for this mode.
                    val rulesConfig = extras?.getParcelableCompat(ARG_CONFIG, RulesConfig::class.java)?: RulesConfig(emptyList(), emptyList())
                    // Each source's rule string is stored as the url column, which realUrl later
                    // resolves.
                    db.ruleSourceDao().updateFilters(
                        mode,
                        rulesConfig.sources.map { RuleSourceDbEntry(
                            mode = mode,
                            url = it.rule,
                            enabled = it.enabled
                        ) }
                    )
                    db.manualRulesDao().updateFilters(
                        mode,
                        rulesConfig.manual.map { ManualRuleDbEntry(
                            mode = mode,
                            rule = it.rule,
                            enabled = it.enabled
                        ) }
                    )
                    // Applying changes only stored rows and returns no content.
                    return@runBlocking null
                }

                ACTION_LOAD_FILTER -> {
                    val mode = extras?.getString(ARG_MODE) ?: ""
                    val id = extras?.getString(ARG_ID) ?: ""
                    // getBoolean yields false for an absent key, so loads are not forced by
                    // default.
                    val force = extras?.getBoolean(ARG_FORCE) ?: false

                    val rule = db.ruleSourceDao().getRuleWithData(id, mode)
                    logger.verbose("Current rule data: $rule")
                    if (rule == null) return@runBlocking null
                    // With no data row the expiry is 0, which always counts as outdated.
                    val expireTime = rule.data?.expireAt ?: 0
                    val enabled = rule.rule.enabled
                    val fileExists = rule.data?.file?.let { fileName -> File(fileName).exists() } ?: false

                    // Example: a list fetched at time T with the default lifespan expires at T +
                    // 86,400,000 ms, so a call at T + 25 h sees isOutdated as true. A disabled
                    // rule is never loaded, even when forced.
                    val isOutdated = !fileExists || expireTime < System.currentTimeMillis()
                    if (!enabled || (!isOutdated && !force)) {
                        logger.debug("Skip loading rule ${rule.rule.ruleId}")
                        return@runBlocking null
                    }

                    val url = realUrl(rule)
                    logger.debug("Start loading rule ${rule.rule.ruleId} from $url")
                    // The target file is derived from the rule id, so each source writes to its
                    // own location.
                    val file = adBlockListDownloader.root(rule.rule.ruleId)
                    adBlockListDownloader.downloadSource(file, url).onSuccess { data ->
                        val ruleLifeSpan = data.expiresAfter?.toMillis()?:run {
                            TimeUnit.HOURS.toMillis(24)
                        }
                        // Download time and expiry each read the clock separately, so they can
                        // differ by a few milliseconds.
                        val ruleData = RuleDbData(
                            rule.rule.ruleId,
                            System.currentTimeMillis(),
                            data.file.absolutePath,
                            data.title,
                            data.description,
                            System.currentTimeMillis() + ruleLifeSpan
                        )
                        logger.debug("Complete loading rule ${rule.rule.ruleId} from $url data: $ruleData")
                        // Data is stored only on success; after a failure the old row stays, so
                        // the next load call will retry while the rule is still outdated.
                        db.ruleSourceDao().insertRulesData(ruleData)
                    }.onFailure {
                        logger.error(it, "Failed to load rules: $url")
                    }
                    // Loading reports its result only through the database and logs, never through
                    // the returned Bundle.
                    return@runBlocking null
                }

                ACTION_READ_SOURCE_FILTERS -> {
                    val mode = extras?.getString(ARG_MODE)?: ""
                    // Returns the same source entries as the read-filters action, but without the
                    // manual entry.
                    val list = db.ruleSourceDao().getRulesWithData(mode)
                    return@runBlocking bundleOf(
                        ARG_CONTENT to list.map {
                            FilterContent(
                                it.rule.url,
                                it.data?.file?: "",
                                enabled = it.rule.enabled
                            )
                        }.toTypedArray()
                    )
                }
            }
            // An unknown action name also ends up as null and goes on to super.call.
            return@runBlocking null
        }?.let {
            return it
        }

        // The base ContentProvider.call returns null, so unhandled actions return null to the
        // caller.
        return super.call(method, arg, extras)
    }

    private fun combineManual(mode: String, filters: List<ManualRuleDbEntry>): File {
        // The combined file has one name per mode and is rewritten on every filter read of that
        // mode. It holds only the enabled rules, one per line.
        val file = File(adBlockListDownloader.root(0), "combined-$mode.txt")
        file.bufferedWriter().use { writer ->
            filters.forEach { rule ->
                if (rule.enabled) {
                    // Rules are written verbatim; disabled rules are skipped, so the file may be
                    // empty.
                    writer.write(rule.rule + "\n")
                }
            }
        }
        return file
    }

    // Known list ids resolve to the hosted filter file; anything else is used as a URL directly.
    private fun realUrl(rule: RuleWithData): String {
        // The id match is exact and case-sensitive, so "EasyList" is not matched and is used as a
        // URL unchanged.
        return IDS.find { it.id == rule.rule.url }?.let { id ->
            baseUrl + "/filters/" + id.fileName
        } ?: rule.rule.url
    }
}
