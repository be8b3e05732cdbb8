/*
 * Each nested class subclasses TypeToken with a fixed generic argument, so its type keeps the
 * element type at run time, which Gson needs to build typed collections; the RealmList tokens
 * yield Realm lists, the List tokens plain lists, and ChatMembersModel has both.
 */
package com.oa.v2.school

import com.google.gson.reflect.TypeToken
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatMembersModel
import com.oa.v2.school.data.model.MessageItem
import com.oa.v2.school.data.model.NotifItemModel
import io.realm.RealmList

/**
 * The Gson types of the socket and MQTT replies.
 */
object Models {
    class ChatItemListType : TypeToken<List<ChatItem>>()
    class HandleChatItemUnseenThreadsType : TypeToken<RealmList<String>>()
    class HandleChatItemMembersType : TypeToken<RealmList<ChatMembersModel>>()
    class ChatMembersItemType : TypeToken<List<ChatMembersModel>>()
    class MessageItemListType : TypeToken<List<MessageItem>>()
    class NotifItemListType : TypeToken<List<NotifItemModel>>()
    class ChatCountThreadsType : TypeToken<List<String>>()
    class UserCredListType : TypeToken<List<ChatMembersModel>>()
}
