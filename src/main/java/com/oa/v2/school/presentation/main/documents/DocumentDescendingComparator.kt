package com.oa.v2.school.presentation.main.documents

import com.oa.v2.school.domain.entity.DocumentList

/**
 * The root's order: folders first, then the newest first.
 */
class DocumentDescendingComparator : Comparator<DocumentList> {
    override fun compare(a: DocumentList, b: DocumentList): Int =
            compareValuesBy(a, b, { it.isFolder != 1 }, { -(it.dateCreated ?: 0L) })
}
