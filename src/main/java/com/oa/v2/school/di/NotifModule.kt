/*
 * Wires notifications. NotificationAPI, the repository and the use cases are each bound to their
 * implementations, and the list and feed screens get injector subcomponents. The module has no
 * @Provides of its own.
 */
package com.oa.v2.school.di

import com.oa.v2.school.data.api.NotificationAPI
import com.oa.v2.school.data.api.NotificationAPIImpl
import com.oa.v2.school.data.repo.notif.NotifRepo
import com.oa.v2.school.data.repo.notif.NotifRepoImpl
import com.oa.v2.school.domain.notif.NotifInteractor
import com.oa.v2.school.domain.notif.NotifUseCases
import com.oa.v2.school.presentation.notif.NotifFragment
import com.oa.v2.school.presentation.notif.feed.NotifFeedFragment
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * The notification service (over MQTT), repository, use cases and screens. NotifAPI and the lifecycle
 * owner come from FeedModule.
 */
@Module
abstract class NotifModule {
    @Binds
    abstract fun notificationAPI(api: NotificationAPIImpl): NotificationAPI

    /**
     * NotifInteractor and other injectors of NotifRepo get NotifRepoImpl.
     */
    @Binds
    abstract fun notifRepo(repo: NotifRepoImpl): NotifRepo

    @Binds
    abstract fun notifUseCases(interactor: NotifInteractor): NotifUseCases

    @ContributesAndroidInjector
    abstract fun notifFragment(): NotifFragment

    @ContributesAndroidInjector
    abstract fun notifFeedFragment(): NotifFeedFragment
}
