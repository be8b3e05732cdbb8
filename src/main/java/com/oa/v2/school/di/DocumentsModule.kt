package com.oa.v2.school.di

import com.oa.v2.school.data.api.DocumentsAPI
import com.oa.v2.school.data.repo.documents.DocumentsRepo
import com.oa.v2.school.data.repo.documents.DocumentsRepoImpl
import com.oa.v2.school.domain.documents.DocumentsInteractor
import com.oa.v2.school.domain.documents.DocumentsUseCases
import dagger.Binds
import dagger.Module
import dagger.Provides
import retrofit2.Retrofit

/**
 * The documents' API, repository and use cases.
 */
@Module
abstract class DocumentsModule {
    @Binds
    abstract fun documentsRepo(repo: DocumentsRepoImpl): DocumentsRepo

    @Binds
    abstract fun documentsUseCases(interactor: DocumentsInteractor): DocumentsUseCases

    companion object {
        @Provides
        fun documentsAPI(retrofit: Retrofit): DocumentsAPI = retrofit.create(DocumentsAPI::class.java)
    }
}
