/*
 * The root Dagger graph. It merges the app-wide, repository and per-feature modules into one
 * singleton component. Its Builder takes the Application as a bound instance, which AppModule then
 * exposes as Context.
 */
package com.oa.v2.school.di

import android.app.Application
import com.oa.v2.school.AppDelegate
import dagger.BindsInstance
import dagger.Component
import dagger.android.support.AndroidSupportInjectionModule
import javax.inject.Singleton

@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class, RepoModule::class,
    CalendarModule::class, DocumentsModule::class, FeedModule::class, MessagesModule::class, ClassesModule::class,
    NotifModule::class, ShellModule::class])
interface AppComponent {
    fun inject(app: AppDelegate)

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun application(app: Application): Builder

        fun build(): AppComponent
    }
}
