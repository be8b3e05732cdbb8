/*
 * Wires messaging. MessagingAPI is bound to MessagingAPIImpl, five repository interfaces and five
 * use-case interfaces are bound to their implementations, four chat screens get injector
 * subcomponents, and the companion builds the Retrofit ChatListAPI. The chat repositories that
 * need a LifecycleOwner or other shared helpers receive them from AppModule and FeedModule,
 * because this module provides neither.
 */
package com.oa.v2.school.di

import com.oa.v2.school.data.api.ChatListAPI
import com.oa.v2.school.data.api.MessagingAPI
import com.oa.v2.school.data.api.MessagingAPIImpl
import com.oa.v2.school.data.repo.messages.AddingMembersImpl
import com.oa.v2.school.data.repo.messages.AddingMembersRepo
import com.oa.v2.school.data.repo.messages.ChatGroupDetailsRepo
import com.oa.v2.school.data.repo.messages.ChatGroupDetailsRepoImpl
import com.oa.v2.school.data.repo.messages.ChatListRepo
import com.oa.v2.school.data.repo.messages.ChatListRepoImpl
import com.oa.v2.school.data.repo.messages.ChatMessagesRepo
import com.oa.v2.school.data.repo.messages.ChatMessagesRepoImpl
import com.oa.v2.school.data.repo.messages.ChatUserListRepo
import com.oa.v2.school.data.repo.messages.ChatUserListRepoImpl
import com.oa.v2.school.domain.messages.ChatCountInteractor
import com.oa.v2.school.domain.messages.ChatCountUseCases
import com.oa.v2.school.domain.messages.ChatGroupInteractor
import com.oa.v2.school.domain.messages.ChatGroupUseCases
import com.oa.v2.school.domain.messages.ChatListInteractor
import com.oa.v2.school.domain.messages.ChatListUseCases
import com.oa.v2.school.domain.messages.ChatMessagesInteractor
import com.oa.v2.school.domain.messages.ChatMessagesUseCases
import com.oa.v2.school.domain.messages.ChatUsersInteractor
import com.oa.v2.school.domain.messages.ChatUsersUseCases
import com.oa.v2.school.presentation.main.messages.ChatGroupDetailsFragment
import com.oa.v2.school.presentation.main.messages.ChatListFragment
import com.oa.v2.school.presentation.main.messages.ChatMessagesFragment
import com.oa.v2.school.presentation.main.messages.ChatUsersFragment
import dagger.android.ContributesAndroidInjector
import dagger.Binds
import dagger.Module
import dagger.Provides
import retrofit2.Retrofit

/**
 * Messaging: the chat calls over the socket, the user list over REST, the repositories and use
 * cases. ChatMessagesRepoImpl follows the process lifecycle (FeedModule's LifecycleOwner).
 */
@Module
abstract class MessagesModule {
    @Binds
    abstract fun messagingAPI(api: MessagingAPIImpl): MessagingAPI

    /**
     * Each repository interface below is paired with its implementation. The adding-members
     * binding uses the class name AddingMembersImpl as it stands.
     */
    @Binds
    abstract fun chatListRepo(repo: ChatListRepoImpl): ChatListRepo

    /**
     * Any injector of ChatMessagesRepo gets ChatMessagesRepoImpl, whose LiveData streams are what
     * the chat screen observes through the use cases.
     */
    @Binds
    abstract fun chatMessagesRepo(repo: ChatMessagesRepoImpl): ChatMessagesRepo

    @Binds
    abstract fun chatGroupDetailsRepo(repo: ChatGroupDetailsRepoImpl): ChatGroupDetailsRepo

    @Binds
    abstract fun chatUserListRepo(repo: ChatUserListRepoImpl): ChatUserListRepo

    /**
     * The implementation class is named AddingMembersImpl, not AddingMembersRepoImpl, so search
     * for that name when changing it.
     */
    @Binds
    abstract fun addingMembersRepo(repo: AddingMembersImpl): AddingMembersRepo

    /**
     * Five use-case interfaces follow, each bound to the interactor with the matching prefix.
     * ChatCountUseCases and ChatGroupUseCases have no matching screen in this module.
     */
    @Binds
    abstract fun chatListUseCases(interactor: ChatListInteractor): ChatListUseCases

    /**
     * ChatCountInteractor is the only use case here whose name does not pair with a repository in
     * this module.
     */
    @Binds
    abstract fun chatCountUseCases(interactor: ChatCountInteractor): ChatCountUseCases

    @Binds
    abstract fun chatMessagesUseCases(interactor: ChatMessagesInteractor): ChatMessagesUseCases

    @Binds
    abstract fun chatUsersUseCases(interactor: ChatUsersInteractor): ChatUsersUseCases

    @Binds
    abstract fun chatGroupUseCases(interactor: ChatGroupInteractor): ChatGroupUseCases

    @ContributesAndroidInjector
    abstract fun chatListFragment(): ChatListFragment

    @ContributesAndroidInjector
    abstract fun chatMessagesFragment(): ChatMessagesFragment

    @ContributesAndroidInjector
    abstract fun chatUsersFragment(): ChatUsersFragment

    @ContributesAndroidInjector
    abstract fun chatGroupDetailsFragment(): ChatGroupDetailsFragment

    companion object {
        /**
         * The REST side of messaging: a Retrofit proxy built anew on each injection.
         */
        @Provides
        fun chatListAPI(retrofit: Retrofit): ChatListAPI = retrofit.create(ChatListAPI::class.java)
    }
}
