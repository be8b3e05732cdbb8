package com.oa.v2.school.di

import com.oa.v2.school.data.api.CalendarAPI
import com.oa.v2.school.data.repo.calendar.CalendarRepo
import com.oa.v2.school.data.repo.calendar.CalendarRepoImpl
import com.oa.v2.school.domain.calendar.CalendarInteractor
import com.oa.v2.school.domain.calendar.CalendarUseCases
import dagger.Binds
import dagger.Module
import dagger.Provides
import retrofit2.Retrofit

/**
 * The calendar's API, repository and use cases.
 */
@Module
abstract class CalendarModule {
    @Binds
    abstract fun calendarRepo(repo: CalendarRepoImpl): CalendarRepo

    @Binds
    abstract fun calendarUseCases(interactor: CalendarInteractor): CalendarUseCases

    companion object {
        @Provides
        fun calendarAPI(retrofit: Retrofit): CalendarAPI = retrofit.create(CalendarAPI::class.java)
    }
}
