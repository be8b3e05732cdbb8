/*
 * Loads a class's lesson plans either from the local Realm store or from the server, and in both
 * cases maps LessonModel rows into LessonItem entities. The remote path saves the fetched models
 * to Realm before mapping them. A later getLessonsFromLocal for the same classId can therefore
 * read what a successful remote call stored. Both paths end in handleList with the mapped list.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.ClassAPI
import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.model.LessonModel
import com.oa.v2.school.data.model.LessonModelDao
import com.oa.v2.school.data.model.LessonModelMapper
import com.oa.v2.school.domain.entity.LessonItem
import com.oa.v2.school.presentation.common.ResponseList
import com.vicpin.krealmextensions.saveAll
import io.reactivex.Observable
import javax.inject.Inject
import io.realm.Realm
import io.realm.RealmResults

class LessonRepoImpl @Inject constructor(
    private val classAPI: ClassAPI,
    private val lessonModelDao: LessonModelDao,
    private val lessonModelMapper: LessonModelMapper
) : LessonRepo {

    override fun getLessonsFromLocal(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        classId: Int?
    ): Observable<ResponseList<LessonItem>> {

        // Observable.just takes a ready value, so the Realm query runs when this method is called,
        // not when the Observable is subscribed.
        return Observable.just(
            lessonModelDao.getAll(
                // lessons stored locally for the given class
                object : RealmSpecification {
                    // Matches the classId field exactly, and the results go to
                    // lessonModelDao.getAll.
                    override fun toRealmResults(realm: Realm): RealmResults<LessonModel> =
                        realm.where(LessonModel::class.java)
                            .equalTo("classId", classId)
                            .findAll()
                }
            )
        )
            .flatMap {
                val list = mutableListOf<LessonItem>()

                it.forEach {
                    list.add(lessonModelMapper.toOutput(it))
                }

                list.handleList()

            }

    }

    override fun getLessonsFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        classId: Int?
    ): Observable<ResponseList<LessonItem>> {

        return classAPI.getLessons(
            "Elearning",
            "ELessonPlan",
            "getLessonPlans",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            classId
        )
            .flatMap {

                // A status other than 1 errors out before anything is saved, so a failed call
                // leaves the local lessons as they were.
                if (it.status != 1) {
                    Observable.error(Throwable(it.message))
                } else {

                    // An empty list writes nothing. The save comes before mapping, so Realm holds
                    // the raw models even if a later mapping step throws.
                    it.data?.let { data ->
                        if (data.size > 0) {
                            data.saveAll()
                        }
                    }

                    val list = mutableListOf<LessonItem>()

                    // A null data list maps to an empty result.
                    it.data?.forEach { item ->
                        list.add(lessonModelMapper.toOutput(item))
                    }

                    list.handleList()

                }
            }

    }

}
