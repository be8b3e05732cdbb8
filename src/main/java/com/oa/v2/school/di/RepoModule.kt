/*
 * Binds the interfaces for the start-up and login flow.
 */
package com.oa.v2.school.di

import com.oa.v2.school.data.repo.login.LoginRepo
import com.oa.v2.school.data.repo.login.LoginRepoImpl
import com.oa.v2.school.data.repo.splash.SplashRepo
import com.oa.v2.school.data.repo.splash.SplashRepoImpl
import com.oa.v2.school.domain.login.LoginInteractor
import com.oa.v2.school.domain.login.LoginUseCases
import com.oa.v2.school.domain.splash.SplashInteractor
import com.oa.v2.school.domain.splash.SplashUseCases
import dagger.Binds
import dagger.Module

/**
 * Each repository and use case interface with the class that implements it.
 */
@Module
abstract class RepoModule {
    /**
     * ValidateUserFlatMap also takes SplashRepoImpl directly and reads its userDao and
     * userModelMapper. Replacing this binding with another SplashRepo would therefore still leave
     * that class tied to SplashRepoImpl.
     */
    @Binds
    abstract fun splashRepo(repo: SplashRepoImpl): SplashRepo

    /**
     * LoginInteractor and other injectors of LoginRepo receive LoginRepoImpl.
     */
    @Binds
    abstract fun loginRepo(repo: LoginRepoImpl): LoginRepo

    /**
     * Screens ask for the use-case interfaces and receive the interactors, which stand between
     * them and the repositories.
     */
    @Binds
    abstract fun splashUseCases(interactor: SplashInteractor): SplashUseCases

    @Binds
    abstract fun loginUseCases(interactor: LoginInteractor): LoginUseCases
}
