/*
 * Creates the AdBlockExtension singleton when Android creates this provider, passing an
 * AdBlockListManager built from the provider's context with the name "extension". The provider
 * serves no data: every query, type lookup, insert, delete and update throws
 * UnsupportedOperationException.
 */
package co.gallevex.adblock.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import co.gallevex.adblock.list.AdBlockListManager

class AdBlockExtensionProvider: ContentProvider() {

    override fun onCreate(): Boolean {
        AdBlockExtension.init(
            context = context!!,
            adBlockListManager = AdBlockListManager(
                context!!,
                "extension"
            )
        )
        // Returning true marks the provider as loaded; the filter load started by the extension
        // runs on its IO scope, not here.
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
