/*
 * Exposes a content provider whose only working entry point is call. It checks that the calling
 * process belongs to one allowed package whose signing digest matches this app's, then hands the
 * extras to WifiPerceptionPickCardHelper on a background thread. The query, insert, update, delete
 * and getType methods do nothing and return null or 0.
 */
package com.miui.dalmedor.ui.settings

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.text.TextUtils
import com.miui.tsmclient.util.AppUtils
import java.util.concurrent.Executors

class WifiPerceptionResultProvider : ContentProvider() {

    /**
     * Calls are accepted only from this package, and only when it is signed with the same
     * certificate as com.miui.dalmedor.
     */
    private val aicrPackage = "com.xiaomi.aicr"
    /**
     * A single worker thread, so extras from successive calls are handled one at a time in the
     * order they arrive.
     */
    private val executor by lazy {
        Executors.newSingleThreadExecutor()
    }

    private fun handleExtras(extras: Bundle?) {
        WifiPerceptionPickCardHelper.handlePerceptionResult(extras)
    }

    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        val uid = Binder.getCallingUid()
        val pid = Binder.getCallingPid()
        // Binder caller identity is only valid on the incoming binder thread, so it is read here
        // before any hand-off to the executor.
        val packageName = AppUtils.getProcessPackageName(context, uid, pid)
        // Only accept calls from the expected package signed with the same certificate
        if (!TextUtils.equals(aicrPackage, packageName) ||
            !TextUtils.equals(AppUtils.getSignatureSha256(context, "com.miui.dalmedor"),
                AppUtils.getSignatureSha256(context, aicrPackage))
        ) {
            return null
        }

        // call returns null at once and does not wait for the extras to be handled.
        executor.submit {
            handleExtras(extras)
        }

        return null
    }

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
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
