/*
 * Stores a class's lesson plans in Realm, reads them back through a given specification and maps
 * each one to a LessonItem.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.domain.entity.LessonItem
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import javax.inject.Inject

/**
 * A lesson plan of a class, cached under its classId.
 */
open class LessonModel : RealmObject() {
    /**
     * Realm allows only one LessonModel per id.
     */
    @PrimaryKey
    var id: Long? = null
    var classId: Int? = null
    var title: String? = null
    var content: String? = null
}

class LessonModelDao @Inject constructor() {

    /**
     * Reads from the default Realm; any result that is not a LessonModel is dropped by
     * filterIsInstance.
     */
    fun getAll(specification: RealmSpecification): List<LessonModel> =
            specification.toRealmResults(Realm.getDefaultInstance()).filterIsInstance<LessonModel>()
}

class LessonModelMapper @Inject constructor() {

    fun toOutput(model: LessonModel) = LessonItem(model.id, model.classId, model.title, model.content)
}
