/*
 * Wires the documents feature. The repository and use-case interfaces are bound to their
 * implementations, the two document screens get injector subcomponents, and the companion builds
 * DocumentsAPI from the shared Retrofit.
 */
package com.oa.v2.school.di

import com.oa.v2.school.data.api.DocumentsAPI
import com.oa.v2.school.data.repo.documents.DocumentsRepo
import com.oa.v2.school.data.repo.documents.DocumentsRepoImpl
import com.oa.v2.school.domain.documents.DocumentsInteractor
import com.oa.v2.school.domain.documents.DocumentsUseCases
import com.oa.v2.school.presentation.main.documents.DocumentAllFragment
import com.oa.v2.school.presentation.main.documents.DocumentFolderFragment
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import retrofit2.Retrofit

/**
 * The documents' API, repository, use cases and screens.
 */
@Module
abstract class DocumentsModule {
    /**
     * Anything that injects DocumentsRepo gets DocumentsRepoImpl. DocumentsInteractor is the
     * expected consumer.
     */
    @Binds
    abstract fun documentsRepo(repo: DocumentsRepoImpl): DocumentsRepo

    @Binds
    abstract fun documentsUseCases(interactor: DocumentsInteractor): DocumentsUseCases

    @ContributesAndroidInjector
    abstract fun documentAllFragment(): DocumentAllFragment

    @ContributesAndroidInjector
    abstract fun documentFolderFragment(): DocumentFolderFragment

    companion object {
        /**
         * Placed in the companion because the module is abstract.
         */
        @Provides
        fun documentsAPI(retrofit: Retrofit): DocumentsAPI = retrofit.create(DocumentsAPI::class.java)
    }
}
