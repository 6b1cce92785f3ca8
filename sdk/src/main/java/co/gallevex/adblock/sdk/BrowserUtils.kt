package co.gallevex.adblock.sdk

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri

/**
 * Talks to the browsers' Content Blocker API: Samsung Internet's actions, which Yandex Browser
 * also answers. Every lookup is limited to the browser's package, so one browser is never taken
 * for the other.
 */
internal object BrowserUtils {
    private const val SAMSUNG_PACKAGE = "com.sec.android.app.sbrowser"
    private const val YANDEX_PACKAGE = "com.yandex.browser"
    private const val ACTION_UPDATE = "com.samsung.android.sbrowser.contentBlocker.ACTION_UPDATE"
    private const val ACTION_SETTING = "com.samsung.android.sbrowser.contentBlocker.ACTION_SETTING"

    /**
     * The packages that get their own addressed ACTION_UPDATE broadcast.
     */
    fun getKnownBrowsers(): List<String> = listOf(SAMSUNG_PACKAGE, YANDEX_PACKAGE)

    /**
     * Tells the browser that packageName's filters changed; the browser then reads them from
     * `<packageName>.contentBlocker.contentProvider`. A null targetPackage sends it to every receiver.
     */
    fun sendUpdateFiltersInBrowser(context: Context, packageName: String, targetPackage: String?) {
        val intent = Intent(ACTION_UPDATE, Uri.parse("package:$packageName"))
        targetPackage?.let(intent::setPackage)
        context.sendBroadcast(intent)
    }

    fun isSamsungBrowserAvailable(context: Context): Boolean =
        findActivity(context, ACTION_SETTING, SAMSUNG_PACKAGE) != null

    fun isYandexBrowserAvailable(context: Context): Boolean =
        getYandexBrowser(context, ACTION_SETTING) != null

    /**
     * Samsung Internet's main activity, or null when it is not installed.
     */
    fun getSamsungBrowser(context: Context): ActivityInfo? =
        findActivity(context, Intent.ACTION_MAIN, SAMSUNG_PACKAGE)

    /**
     * Yandex Browser's activity for action, or null when it is not installed.
     */
    fun getYandexBrowser(context: Context, action: String): ActivityInfo? =
        findActivity(context, action, YANDEX_PACKAGE)

    fun startBrowserIntent(activity: ActivityInfo): Intent =
        Intent().setClassName(activity.packageName, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Opens Samsung Internet's content-blocker settings, or null when nothing answers it.
     */
    fun getSamsungBlockingOptions(context: Context): Intent? =
        settingsIntent(context, ACTION_SETTING, SAMSUNG_PACKAGE)

    /**
     * Opens Yandex Browser's content-blocker settings, or null when nothing answers it.
     */
    fun getYandexBlockingOptions(context: Context): Intent? =
        settingsIntent(context, ACTION_SETTING, YANDEX_PACKAGE)

    private fun settingsIntent(context: Context, action: String, packageName: String): Intent? =
        findActivity(context, action, packageName)?.let {
            Intent(action).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    private fun findActivity(context: Context, action: String, packageName: String): ActivityInfo? =
        context.packageManager
            .queryIntentActivities(Intent(action).setPackage(packageName), 0)
            .firstOrNull()
            ?.activityInfo
}
