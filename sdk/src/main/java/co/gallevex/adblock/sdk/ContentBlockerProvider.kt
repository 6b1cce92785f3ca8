package co.gallevex.adblock.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import co.gallevex.adblock.list.AdBlockListManager
import java.io.File

/**
 * Served at `<package>.contentBlocker.contentProvider`, where Samsung Internet and Yandex Browser
 * read the filters after an ACTION_UPDATE broadcast. Only openFile is supported.
 */
class ContentBlockerProvider : ContentProvider() {

    private val adBlockListManager: AdBlockListManager by lazy {
        AdBlockListManager(context!!, "extension")
    }

    override fun onCreate(): Boolean = true

    /**
     * Hands out the enabled rules of the "extension" mode as one file, whatever uri and mode ask.
     * combined leaves out lists not downloaded yet. With no enabled rule, combined writes
     * nothing, so an empty file is handed out instead.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = adBlockListManager.combined(adBlockListManager.getFilters())
            ?: File(context!!.cacheDir, "extension-empty.txt").apply { writeText("") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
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

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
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

}
