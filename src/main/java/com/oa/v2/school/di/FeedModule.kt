/*
 * Wires the newsfeed. Three repository and three use-case interfaces are bound to their
 * implementations, and three feed screens get injector subcomponents. The companion supplies the
 * helpers these classes inject: FeedAPI and NotifAPI from the shared Retrofit, the process-wide
 * LifecycleOwner, an RxPermissions and a link-preview RxUnfurl. NotifAPI and the LifecycleOwner
 * provided here are also what NotifModule's and MessagesModule's classes receive, so removing them
 * breaks those features too.
 */
package com.oa.v2.school.di

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.oa.v2.school.data.api.FeedAPI
import com.oa.v2.school.data.api.NotifAPI
import com.oa.v2.school.data.repo.feed.FeedCommentRepo
import com.oa.v2.school.data.repo.feed.FeedCommentRepoImpl
import com.oa.v2.school.data.repo.feed.FeedPostRepo
import com.oa.v2.school.data.repo.feed.FeedPostRepoImpl
import com.oa.v2.school.data.repo.feed.FeedRepo
import com.oa.v2.school.data.repo.feed.FeedRepoImpl
import com.oa.v2.school.domain.feed.FeedCommentInteractor
import com.oa.v2.school.domain.feed.FeedCommentUseCases
import com.oa.v2.school.domain.feed.FeedInteractor
import com.oa.v2.school.domain.feed.FeedPostInteractor
import com.oa.v2.school.domain.feed.FeedPostUseCases
import com.oa.v2.school.domain.feed.FeedUseCases
import com.oa.v2.school.presentation.main.feed.FeedFragment
import com.oa.v2.school.presentation.main.feed.FeedPostFragment
import com.oa.v2.school.presentation.main.feed.CounterViewFragment
import com.schinizer.rxunfurl.RxUnfurl
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.android.ContributesAndroidInjector
import dagger.Binds
import dagger.Module
import dagger.Provides
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * The newsfeed's APIs, repositories and use cases. The repositories follow the app's process
 * lifecycle: their live streams run while the app is in the foreground.
 */
@Module
abstract class FeedModule {
    /**
     * FeedInteractor and other injectors of FeedRepo receive FeedRepoImpl.
     */
    @Binds
    abstract fun feedRepo(repo: FeedRepoImpl): FeedRepo

    @Binds
    abstract fun feedPostRepo(repo: FeedPostRepoImpl): FeedPostRepo

    @Binds
    abstract fun feedCommentRepo(repo: FeedCommentRepoImpl): FeedCommentRepo

    /**
     * These three bindings pair each feed use-case interface with the interactor of the same name.
     */
    @Binds
    abstract fun feedUseCases(interactor: FeedInteractor): FeedUseCases

    @Binds
    abstract fun feedPostUseCases(interactor: FeedPostInteractor): FeedPostUseCases

    @Binds
    abstract fun feedCommentUseCases(interactor: FeedCommentInteractor): FeedCommentUseCases

    @ContributesAndroidInjector
    abstract fun feedFragment(): FeedFragment

    @ContributesAndroidInjector
    abstract fun feedPostFragment(): FeedPostFragment

    @ContributesAndroidInjector
    abstract fun counterViewFragment(): CounterViewFragment

    companion object {
        @Provides
        fun feedAPI(retrofit: Retrofit): FeedAPI = retrofit.create(FeedAPI::class.java)

        /**
         * Provided here rather than in NotifModule, so the notification feature depends on this
         * module.
         */
        @Provides
        fun notifAPI(retrofit: Retrofit): NotifAPI = retrofit.create(NotifAPI::class.java)

        /**
         * ProcessLifecycleOwner stands for the whole app process. It reports stopped shortly after
         * the last activity stops, so repositories observing it pause when the app goes to the
         * background, not when a single screen closes.
         */
        @Provides
        fun lifecycleOwner(): LifecycleOwner = ProcessLifecycleOwner.get()

        @Provides
        fun rxPermissions(context: Context): RxPermissions = RxPermissions(context)

        /**
         * Unscoped: every injection builds a new OkHttpClient, separate from Retrofit's, with
         * unfurl work on the io scheduler.
         */
        @Provides
        fun rxUnfurl(): RxUnfurl = RxUnfurl.Builder().client(OkHttpClient()).scheduler(Schedulers.io()).build()
    }
}
