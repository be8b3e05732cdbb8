package com.oa.v2.school.data.repo.notif

import com.oa.v2.school.common.handle
import com.oa.v2.school.data.common.RealmSpecification
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.ClassItemModelMapper
import com.oa.v2.school.data.model.NotifItemModel
import com.oa.v2.school.data.model.NotifResponseModel
import com.oa.v2.school.data.repo.feed.ClassNotifFeedMapper
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.realm.Realm
import io.realm.Sort

/**
 * The cached notifications, newest first.
 */
class NotifLocalSpecification : RealmSpecification {
    override fun toRealmResults(realm: Realm) = realm.where(NotifItemModel::class.java).sort("id", Sort.DESCENDING).findAll()
}

/**
 * The class of the notification's post; refused with the server's message when the post is not
 * in a class.
 */
class NotificationInClassMapper : Function<ResponseAPI<NotifResponseModel>, ObservableSource<Response<ClassItem>>> {
    override fun apply(response: ResponseAPI<NotifResponseModel>): ObservableSource<Response<ClassItem>> {
        val classItem = response.data?.class_item
        return if (response.status != 1 || classItem == null) Observable.error(Throwable(response.message))
        else ClassItemModelMapper().toOutput(classItem).handle(response.message ?: "")
    }
}

/**
 * The class and the post, as the feed maps them.
 */
typealias NotificationInClassFeedMapper = ClassNotifFeedMapper
