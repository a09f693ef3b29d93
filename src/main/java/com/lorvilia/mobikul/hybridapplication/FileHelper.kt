package com.lorvilia.mobikul.hybridapplication

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FileHelper {
    // File system path of a picked document: a file: URI's own path, or the path a content: provider
    // gives in its _data column; null when there is none
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri?.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
            try {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (index >= 0 && it.moveToFirst()) {
                        return it.getString(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
