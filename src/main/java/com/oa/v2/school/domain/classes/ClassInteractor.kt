/*
 * Implements the class use cases by adding the signed-in user's uid and type, read from
 * Preferences on each call, plus AppDelegate.SCHOOL_ID where the repository needs a school, to
 * ClassListRepo and ActivityRepo calls. The one synchronous check, hasClassList, combines the
 * stored user with the Realm cache through ClassItemDao.
 */
package com.oa.v2.school.domain.classes

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.data.model.ClassItemDao
import com.oa.v2.school.data.repo.classes.elearning.ActivityRepo
import com.oa.v2.school.data.repo.classes.elearning.ClassListRepo
import com.oa.v2.school.domain.common.Preferences
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Class calls for the signed-in user (uid and type from Preferences).
 */
class ClassInteractor @Inject constructor(private val classListRepo: ClassListRepo,
                                          private val activityRepo: ActivityRepo,
                                          private val classItemDao: ClassItemDao,
                                          private val preferences: Preferences) : ClassUseCases {

    /**
     * A getter, not a stored value: every access re-reads and parses the stored JSON. Methods wrap
     * it in let so each call parses it once.
     */
    private val user get() = preferences.readUser()

    /**
     * The cached classes first (pages 0..page), then the server's page.
     */
    override fun getClasses(page: Int, search: String, owner: Int?) = user.let {
        // Observable.concat subscribes to the remote call only after the local stream completes,
        // so the cache always emits before the server page. If the local stream never completes,
        // the remote call never runs.
        Observable.concat(classListRepo.getClassesFromLocal(it?.uid, it?.userType, AppDelegate.SCHOOL_ID, owner, page, search),
                classListRepo.getClassesFromRemote(it?.uid, it?.userType, AppDelegate.SCHOOL_ID, owner, page, search))
    }

    /**
     * A signed-out user sends uid 0 here, while the other calls pass null.
     */
    override fun joinClass(code: String?) = user.let { classListRepo.joinClass(it?.uid ?: 0L, it?.userType, code) }

    /**
     * The password is passed to the repository as given, with no check that it is non-null or
     * non-empty.
     */
    override fun deleteClass(cId: Long?, password: String?) = user.let { classListRepo.deleteClass(it?.uid, it?.userType, cId, password) }

    /**
     * Takes no arguments from the caller; both values come from the stored user.
     */
    override fun getRequestCount() = user.let { classListRepo.getRequestCount(it?.uid, it?.userType) }

    /**
     * The class id comes first here, before uid and type, unlike the other repository calls.
     */
    override fun enterClass(cId: Long?) = user.let { classListRepo.enterClass(cId, it?.uid, it?.userType) }

    /**
     * Whether the user has classes: those the login reported, or any cached since.
     */
    override fun hasClassList() = !user?.classes.isNullOrEmpty() || classItemDao.getAll(null).isNotEmpty()

    /**
     * Also passes the fixed school id, like getClasses.
     */
    override fun getActivityInfo(actId: Long?) = user.let { activityRepo.getActivityInfoFromRemote(it?.uid, it?.userType, AppDelegate.SCHOOL_ID, actId) }
}
