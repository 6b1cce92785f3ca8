package co.gallevex.adblock.sdk

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

/**
 * The typed getter from API 33 on, the untyped one below. The Bundle reads with clazz's class
 * loader, so values parceled by another process resolve.
 */
internal fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? {
    classLoader = clazz.classLoader
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
}

/**
 * As getParcelableCompat, for an array; null when key holds no array.
 */
internal fun <T : Parcelable> Bundle.getParcelableArrayCompat(key: String, clazz: Class<T>): List<T>? {
    classLoader = clazz.classLoader
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArray(key, clazz)?.toList()
    } else {
        @Suppress("DEPRECATION")
        getParcelableArray(key)?.map { clazz.cast(it) }
    }
}
