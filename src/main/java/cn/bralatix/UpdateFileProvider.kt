/*
 * Exposes a single file, AppUpdates.readyFile, through a content provider. Every URI opens that
 * same file read-only and reports the package-archive MIME type. Query and insert return null, and
 * delete and update return zero.
 */
package cn.bralatix

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

/**
 * Serves content://cn.bralatix.updates/ready.apk, the verified package, to the system installer.
 */
class UpdateFileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than plain "r" throws IllegalArgumentException before the file is opened.
        require(mode == "r") { "只读" }
        return ParcelFileDescriptor.open(AppUpdates.readyFile, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
