/*
 * Registers the app's activities and the login-flow screens with Dagger's Android injection. Each
 * @ContributesAndroidInjector generates a subcomponent of AppComponent, so these screens can
 * inject anything the other modules bind.
 */
package com.oa.v2.school.di

import com.oa.v2.school.presentation.login.BindSISAccountFragment
import com.oa.v2.school.presentation.login.ChangePasswordFragment
import com.oa.v2.school.presentation.login.LoginActivity
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.main.feed.FeedCommentViewFragment
import com.oa.v2.school.presentation.splash.SplashActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * The app start, login and main shell screens that Dagger injects.
 */
@Module
abstract class ShellModule {
    /**
     * Injection runs only if the activity calls AndroidInjection or extends a Dagger base class.
     * This entry alone does not inject anything.
     */
    @ContributesAndroidInjector
    abstract fun splashActivity(): SplashActivity

    @ContributesAndroidInjector
    abstract fun loginActivity(): LoginActivity

    @ContributesAndroidInjector
    abstract fun mainActivity(): MainActivity

    /**
     * The two login fragments are hosted by login screens but registered here beside their
     * activity.
     */
    @ContributesAndroidInjector
    abstract fun bindSISAccountFragment(): BindSISAccountFragment

    @ContributesAndroidInjector
    abstract fun changePasswordFragment(): ChangePasswordFragment

    /**
     * Lives in the feed package but is registered here, not in FeedModule, so look here when
     * moving it.
     */
    @ContributesAndroidInjector
    abstract fun feedCommentViewFragment(): FeedCommentViewFragment
}
