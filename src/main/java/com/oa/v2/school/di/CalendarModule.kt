/*
 * Wires the calendar feature. @Binds maps each interface to its @Inject-constructed
 * implementation, each @ContributesAndroidInjector generates a subcomponent that injects that
 * fragment, and the companion provides the Retrofit-built API.
 */
package com.oa.v2.school.di

import com.oa.v2.school.data.api.CalendarAPI
import com.oa.v2.school.data.repo.calendar.CalendarRepo
import com.oa.v2.school.data.repo.calendar.CalendarRepoImpl
import com.oa.v2.school.domain.calendar.CalendarInteractor
import com.oa.v2.school.domain.calendar.CalendarUseCases
import com.oa.v2.school.presentation.main.calendar.AddCalendarEventFragment
import com.oa.v2.school.presentation.main.calendar.CalendarFragment
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import retrofit2.Retrofit

/**
 * The calendar's API, repository, use cases and screens.
 */
@Module
abstract class CalendarModule {
    /**
     * Whoever asks for CalendarRepo, such as CalendarInteractor, receives CalendarRepoImpl.
     */
    @Binds
    abstract fun calendarRepo(repo: CalendarRepoImpl): CalendarRepo

    @Binds
    abstract fun calendarUseCases(interactor: CalendarInteractor): CalendarUseCases

    /**
     * Lets Dagger's Android injection fill this fragment's fields from its generated subcomponent.
     */
    @ContributesAndroidInjector
    abstract fun calendarFragment(): CalendarFragment

    @ContributesAndroidInjector
    abstract fun addCalendarEventFragment(): AddCalendarEventFragment

    companion object {
        @Provides
        fun calendarAPI(retrofit: Retrofit): CalendarAPI = retrofit.create(CalendarAPI::class.java)
    }
}
