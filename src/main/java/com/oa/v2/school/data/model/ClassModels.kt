/*
 * Holds the plain reply shapes of the class e-learning calls and the mappers that turn them into
 * domain entities. Of these types, only StudentListModel is a Realm object, and it is cached by
 * id. The list wrappers pair items with a total. Their two mappers turn a missing list into an
 * empty one, and the question mapper turns missing ids and time limits into zero.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.CollabItem
import com.oa.v2.school.domain.entity.CollabRequestItem
import com.oa.v2.school.domain.entity.Question
import com.oa.v2.school.domain.entity.QuestionItem
import com.oa.v2.school.domain.entity.QuestionWrapper
import com.oa.v2.school.domain.entity.StudentActivity
import com.oa.v2.school.domain.entity.StudentListItem
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import javax.inject.Inject
import com.oa.v2.school.domain.entity.CollabList as CollabListEntity
import com.oa.v2.school.domain.entity.StudentList as StudentListEntity

/*
 * The e-learning replies of ClassAPI (see the domain entities of the same names) and their mappers.
 */

class QuestionWrapperModel(val id: Long?, val title: String?, val items: List<QuestionItemModel>?)

class QuestionItemModel(val type: String?, val question: List<QuestionModel>?)

class QuestionModel(val questId: Long?, val question: String?, val timeLimit: Double?, val choices: List<String>?)

class StudentActivityWrapper(val title: String?, val status: String?, val score: Double?)

class CollabList(val list: List<CollabModel>?, val total: Int?)

class CollabModel(val id: Long?, val name: String?, val avatar: String?)

class CollabRequestModel(val classId: Long?, val className: String?, val from: String?)

class StudentList(val list: List<StudentListModel>?, val total: Int?)

/**
 * A student as a class's list shows them, cached by id.
 */
open class StudentListModel : RealmObject() {
    @PrimaryKey
    var id: Long? = null
    var name: String? = null
    var avatar: String? = null
    var status: Int? = null
}

class QuestionWrapperModelMapper @Inject constructor() {

    /**
     * Nested map: each item's questions become Question entities. A null questId becomes 0 and a
     * null timeLimit becomes 0.0, while a null items or question list stays null.
     */
    fun toOutput(model: QuestionWrapperModel) = QuestionWrapper(model.id, model.title, model.items?.map { item ->
        QuestionItem(item.type, item.question?.map { Question(it.questId ?: 0L, it.question, it.timeLimit ?: 0.0, it.choices) })
    })
}

class StudentActivityWrapperMapper @Inject constructor() {

    fun toOutput(model: StudentActivityWrapper) = StudentActivity(model.title, model.status, model.score)
}

class CollabModelMapper @Inject constructor() {

    /**
     * A null list becomes an empty list of CollabItem. total is passed on unchanged, even when it
     * is null.
     */
    fun toOutput(model: CollabList) = CollabListEntity(model.list.orEmpty().map { CollabItem(it.id, it.name, it.avatar) }, model.total)
}

class CollabRequestModelMapper @Inject constructor() {

    fun toOutput(model: CollabRequestModel) = CollabRequestItem(model.classId, model.className, model.from)
}

class StudentListModelMapper @Inject constructor() {

    fun toOutput(model: StudentListModel) = StudentListItem(model.id, model.name, model.avatar, model.status)
}

class StudentListMapper @Inject constructor(private val itemMapper: StudentListModelMapper) {

    /**
     * Each student goes through StudentListModelMapper, and a null list gives an empty one. For
     * example, list null and total 5 map to an empty list with total 5.
     */
    fun toOutput(model: StudentList) = StudentListEntity(model.list.orEmpty().map { itemMapper.toOutput(it) }, model.total)
}
