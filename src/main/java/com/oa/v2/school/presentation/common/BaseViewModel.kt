package com.oa.v2.school.presentation.common

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.oa.v2.school.common.Progress
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.lang.ref.WeakReference
import javax.inject.Inject

/**
 * Runs the view models' requests off the main thread and hands their results back on it.
 */
open class BaseViewModel : ViewModel() {
    @Inject
    lateinit var preferences: Preferences
    @Inject
    lateinit var rxSched: RxSched

    val progressLiveData = MutableLiveData<Progress?>()
    val displayDialogLiveData = MutableLiveData<String>()
    val errorLiveData = MutableLiveData<String>()
    val infoLiveData = MutableLiveData<String>()

    protected val disposables = CompositeDisposable()

    /**
     * The callback is told of the start at once and of an error on the main thread; a callback
     * that is gone by then is skipped.
     */
    fun <T> fetch(observable: Observable<T>, requestType: RequestType, callback: WeakReference<ResultCallback>, onSuccess: (T) -> Unit) {
        callback.get()?.apply {
            onRequestStart(requestType)
            onRequestStart()
        }
        observable.subscribeOn(rxSched.io())
                .observeOn(rxSched.ui())
                .subscribe({ onSuccess(it) }, { error ->
                    callback.get()?.apply {
                        onRequestError(requestType, error)
                        onRequestError(error)
                    }
                })
                .addTo(disposables)
    }

    override fun onCleared() {
        disposables.clear()
    }
}
