/*
 * Wires the e-learning classes feature. Six repository interfaces are each bound to their
 * implementation, and ClassUseCases is bound to ClassInteractor. Four class screens get injector
 * subcomponents, and ClassAPI is created from the shared Retrofit. Every binding is unscoped, so
 * each injection site gets a new instance unless the implementing class declares a scope of its
 * own.
 */
package com.oa.v2.school.di

import com.oa.v2.school.data.api.ClassAPI
import com.oa.v2.school.data.repo.classes.elearning.ActivityRepo
import com.oa.v2.school.data.repo.classes.elearning.ActivityRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.ClassListRepo
import com.oa.v2.school.data.repo.classes.elearning.ClassListRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.CollabListRepo
import com.oa.v2.school.data.repo.classes.elearning.CollabListRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.CollabRequestRepo
import com.oa.v2.school.data.repo.classes.elearning.CollabRequestRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.LessonRepo
import com.oa.v2.school.data.repo.classes.elearning.LessonRepoImpl
import com.oa.v2.school.data.repo.classes.elearning.StudentListRepo
import com.oa.v2.school.data.repo.classes.elearning.StudentListRepoImpl
import com.oa.v2.school.domain.classes.ClassInteractor
import com.oa.v2.school.domain.classes.ClassUseCases
import com.oa.v2.school.presentation.main.classes.ClassListFragment
import com.oa.v2.school.presentation.main.classes.QuizFragment
import com.oa.v2.school.presentation.main.classes.SubmissionFragment
import com.oa.v2.school.presentation.main.classes.SubmittedFileFragment
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import retrofit2.Retrofit

/**
 * The e-learning API, the class repositories and use cases, the class screens.
 */
@Module
abstract class ClassesModule {
    /**
     * ClassInteractor uses this repository for cached and remote class pages, joining, deleting,
     * request counts and entering a class.
     */
    @Binds
    abstract fun classListRepo(repo: ClassListRepoImpl): ClassListRepo

    @Binds
    abstract fun lessonRepo(repo: LessonRepoImpl): LessonRepo

    /**
     * ClassInteractor.getActivityInfo reaches the server through this binding.
     */
    @Binds
    abstract fun activityRepo(repo: ActivityRepoImpl): ActivityRepo

    /**
     * Like the collab bindings below it, this only maps the interface to its implementation, for
     * whatever injects it.
     */
    @Binds
    abstract fun studentListRepo(repo: StudentListRepoImpl): StudentListRepo

    @Binds
    abstract fun collabListRepo(repo: CollabListRepoImpl): CollabListRepo

    @Binds
    abstract fun collabRequestRepo(repo: CollabRequestRepoImpl): CollabRequestRepo

    /**
     * Screens that ask for ClassUseCases get ClassInteractor, which adds the signed-in user's uid
     * and type to each repository call.
     */
    @Binds
    abstract fun classUseCases(interactor: ClassInteractor): ClassUseCases

    @ContributesAndroidInjector
    abstract fun classListFragment(): ClassListFragment

    @ContributesAndroidInjector
    abstract fun quizFragment(): QuizFragment

    @ContributesAndroidInjector
    abstract fun submissionFragment(): SubmissionFragment

    @ContributesAndroidInjector
    abstract fun submittedFileFragment(): SubmittedFileFragment

    companion object {
        /**
         * Unscoped, so each injection creates a new ClassAPI proxy over the shared Retrofit.
         */
        @Provides
        fun classAPI(retrofit: Retrofit): ClassAPI = retrofit.create(ClassAPI::class.java)
    }
}
