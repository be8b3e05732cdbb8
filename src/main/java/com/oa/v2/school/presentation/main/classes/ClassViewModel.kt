/*
 * Runs each class request through BaseViewModel.fetch, with a weak reference to itself as the
 * callback, and puts each success into the matching LiveData for the screens to observe. Joining
 * and deleting post the server's message to infoLiveData and then load the class list again with
 * the default arguments. Each fetched request's error goes to errorLiveData. Only a failed class
 * list also keeps its earlier items in classesLiveData.
 */
package com.oa.v2.school.presentation.main.classes

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.classes.ClassUseCases
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.QuestionWrapper
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import javax.inject.Inject

/**
 * The classes tab (list, join by code, delete or leave, request count, entering a class) and an
 * activity's questions for the quiz screen. Refusals reach errorLiveData with the server's message.
 */
class ClassViewModel @Inject constructor(private val classUseCases: ClassUseCases) : BaseViewModel(), ResultCallback {

    val classesLiveData = MutableLiveData<ResponseList<ClassItem>>()
    val requestCountLiveData = MutableLiveData<Response<Int>>()
    /**
     * Delivers each value once, so a recreated view does not enter the same class a second time.
     */
    val enterClassLiveData = SingleLiveData<Response<ClassItem>>()
    val questionsLiveData = MutableLiveData<Response<QuestionWrapper>>()

    /**
     * The defaults ask for page 0, with no search and owner 0; the reloads after a join or a
     * delete use them too.
     */
    fun getClasses(page: Int = 0, search: String = "", owner: Int? = 0) {
        fetch(classUseCases.getClasses(page, search, owner), RequestType.CLASSES, weaken(this)) {
            classesLiveData.value = it
        }
    }

    /**
     * A class joined shows in the list, loaded again.
     */
    fun joinClass(code: String?) {
        fetch(classUseCases.joinClass(code), RequestType.JOIN_CLASS, weaken(this)) {
            infoLiveData.value = it.msg
            getClasses()
        }
    }

    /**
     * cId and password go to the use case as given. A refusal reaches onRequestError and not this
     * block, so the list is not reloaded then.
     */
    fun deleteClass(cId: Long?, password: String?) {
        fetch(classUseCases.deleteClass(cId, password), RequestType.DELETE_CLASS, weaken(this)) {
            infoLiveData.value = it.msg
            getClasses()
        }
    }

    fun getRequestCount() {
        fetch(classUseCases.getRequestCount(), RequestType.REQUEST_COUNT, weaken(this)) {
            requestCountLiveData.value = it
        }
    }

    fun enterClass(cId: Long?) {
        fetch(classUseCases.enterClass(cId), RequestType.ENTER_CLASS, weaken(this)) {
            enterClassLiveData.value = it
        }
    }

    /**
     * Not run through fetch: the use case's result is returned as it is, on the caller's thread.
     */
    fun hasClassList() = classUseCases.hasClassList()

    fun getActivityInfo(actId: Long?) {
        fetch(classUseCases.getActivityInfo(actId), RequestType.ACTIVITY_INFO, weaken(this)) {
            questionsLiveData.value = it
        }
    }

    /**
     * Left empty; none of these requests sets progressLiveData.
     */
    override fun onRequestStart(requestType: RequestType) {
    }

    /**
     * The class list shown so far stays.
     */
    override fun onRequestError(requestType: RequestType, error: Throwable) {
        if (requestType == RequestType.CLASSES) classesLiveData.value = ResponseList.errorList(error, classesLiveData.value?.data)
        errorLiveData.value = error.message
    }
}
