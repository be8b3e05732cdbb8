package com.oa.v2.school.presentation.main.documents

import com.oa.v2.school.domain.entity.DocumentList

/**
 * A folder's order: folders first, then by name, ignoring case.
 */
class DocumentListComparator : Comparator<DocumentList> {
    override fun compare(a: DocumentList, b: DocumentList): Int =
            compareValuesBy(a, b, { it.isFolder != 1 }, { it.name.toLowerCase() })
}
