// Stand-in for RxCursorLoader (com.doctoror.rxcursorloader, not served): runs one ContentResolver
// query described by a Query and hands its cursor on as a Single.
package com.doctoror.rxcursorloader

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import io.reactivex.Single

object RxCursorLoader {

    class Query private constructor(val contentUri: Uri, val projection: Array<String>?, val selection: String?,
                                    val selectionArgs: Array<String>?, val sortOrder: String?) {

        class Builder {
            private var contentUri: Uri? = null
            private var projection: Array<String>? = null
            private var selection: String? = null
            private var selectionArgs: Array<String>? = null
            private var sortOrder: String? = null

            fun setContentUri(uri: Uri) = apply { contentUri = uri }

            fun setProjection(projection: Array<String>?) = apply { this.projection = projection }

            fun setSelection(selection: String?) = apply { this.selection = selection }

            fun setSelectionArgs(selectionArgs: Array<String>?) = apply { this.selectionArgs = selectionArgs }

            fun setSortOrder(sortOrder: String?) = apply { this.sortOrder = sortOrder }

            fun create() = Query(contentUri ?: throw IllegalStateException("No content uri"), projection, selection, selectionArgs, sortOrder)
        }
    }

    @JvmStatic
    fun single(resolver: ContentResolver, query: Query): Single<Cursor> = Single.fromCallable {
        resolver.query(query.contentUri, query.projection, query.selection, query.selectionArgs, query.sortOrder)
                ?: throw IllegalStateException("No cursor for ${query.contentUri}")
    }
}
