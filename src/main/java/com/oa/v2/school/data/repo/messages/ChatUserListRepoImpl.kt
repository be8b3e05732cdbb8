/*
 * Looks up chat users and the chat threads they share, turning API replies and key lookups into
 * RxJava streams. getRemoteUsers and getCurrentUserKey each make one API call and map its reply.
 * checkUsers fetches a key for each chosen user through getCurrentUserKey and, once every lookup
 * has answered, passes the collected keys to getCommonThreads. getCommonThreads splits each key on
 * underscores and keeps the parts found in every key. Both multi-step methods keep their progress
 * in local counters and collections captured by their stream lambdas, so each call starts from
 * fresh state.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handleList
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.api.ChatListAPI
import com.oa.v2.school.data.api.MessagingAPI
import com.oa.v2.school.data.model.ChatUserModelMapper
import com.oa.v2.school.data.model.ListUsersModelMapper
import com.oa.v2.school.domain.entity.KeyList
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList

import io.reactivex.Observable

import javax.inject.Inject

@Suppress("UNCHECKED_CAST")
class ChatUserListRepoImpl @Inject constructor(
    var chatListAPI: ChatListAPI,
    var messagingAPI: MessagingAPI,
    var listUsersModelMapper: ListUsersModelMapper,
    var chatUserModelMapper: ChatUserModelMapper
) : ChatUserListRepo{
    /**
     * Emits the mapped user list when the reply status is 1, and otherwise an error carrying the
     * server message; the school sent is always AppDelegate.SCHOOL_ID.
     */
    override fun getRemoteUsers(
        uid: Long?,
        auth: Int?,
        school_id: Int?,
        search: String?,
        page: Int?
    ): Observable<ResponseList<ListUsers>> {
        return chatListAPI.getUsers("Chat",
            "EChat",
            "getUsers",
            auth,
            uid,
            AppDelegate.SCHOOL_ID,
            search,
            page,
            null)
            .flatMap {
                when (it.status) {
                    1 -> {
                        // A null data list yields an empty list, not an error. The check hashes
                        // the string forms of auth and uid, so a null value is hashed as the text
                        // null.
                        val list = ArrayList<ListUsers>()
                        // Leave out the current user's own entry
                        it.data?.filterNot { it.auth == toMD5(auth.toString()) && it.id == (toMD5(uid.toString()))
                        }?.forEach { list.add(listUsersModelMapper.toOutput(it)) }
                        list.handleList()
                    }
                    else -> Observable.error(Throwable(it.message))
                }
            }
    }

    /**
     * The lookup reply is turned into a Response by CurrentUserKeyMapper.
     */
    override fun getCurrentUserKey(uid: String?, auth: String?): Observable<Response<String>> {
        return messagingAPI.getUserByKey(uid, auth).flatMap(CurrentUserKeyMapper())
    }

    override fun getCommonThreads(firebaseKeyList: List<String>, userKey: String): Observable<ResponseList<KeyList>> {
        // keysCount is the number of input keys a part must appear in to count as common.
        var keysCount = firebaseKeyList.size
        // With two or fewer keys only one common part is returned, and it is taken from a hash
        // set, so which one is not tied to input order.
        val isMultiple = keysCount > 2
        var indexMap = 0
        // Maps each underscore-separated part to the comma-joined keys that contain it, e.g. a_b
        // and b_c give a to a_b, b to a_b,b_c and c to b_c.
        val allFirebaseKeysMap = HashMap<String, String>()
        var allFirebaseKeysSet: HashSet<String> = HashSet()
        val commonKeysSet: HashSet<String> = HashSet()

        return Observable.fromIterable(firebaseKeyList)
            .flatMap({ firebaseKey ->
                val keys = ArrayList<String>()
                firebaseKey.split("_").mapTo(keys) { it }
                // indexMap counts processed keys; the filter below lets the shared map through
                // only after the last one, so an empty input list emits nothing at all.
                val index = indexMap
                indexMap += 1
                if (index == 0 || allFirebaseKeysMap.isNotEmpty()) {
                    for (key in keys) {
                        if (allFirebaseKeysMap.containsKey(key)) {
                            allFirebaseKeysMap[key] = allFirebaseKeysMap[key].orEmpty() + "," + firebaseKey
                        } else {
                            allFirebaseKeysMap[key] = firebaseKey
                        }
                    }
                }
                Observable.just(allFirebaseKeysMap)
            })
            .filter { it: HashMap<String, String> ->
                indexMap == keysCount
            }
            .flatMap { keysMap ->
                // Keep only the keys shared by every entry of the list
                keysMap.forEach { entry ->
                    when {
                        // A part is common when the number of distinct keys listing it equals
                        // keysCount; in the example above only b qualifies, with keysCount 2.
                        entry.value.split(",").distinct().size == keysCount -> {
                            allFirebaseKeysSet.add(entry.key)
                        }
                    }
                }
                Observable.just(allFirebaseKeysSet)
            }
            .flatMap { commonKeys ->
                val keyList = commonKeys.toList()
                val list = when {
                    (keyList.isNotEmpty() && isMultiple)    -> {
                        keyList.map { KeyList(it) }
                    }
                    (keyList.isNotEmpty() && !isMultiple)    -> {
                        listOf(KeyList(keyList[0]))
                    }
                    else                                     -> emptyList()
                }
                list.handleList()
            }
    }

    override fun checkUsers(users: List<ListUsers>, firebaseKey: String): Observable<ResponseList<KeyList>> {
        val numberOfParticipants = users.size
        var index = 0
        // Seeded with the caller's key so that, if every user has a distinct key of its own, the
        // set ends with users.size + 1 entries.
        val resultKeys = mutableSetOf(firebaseKey)
        return Observable.fromIterable(users)
            .flatMap(
                { user ->
                    getCurrentUserKey(user.id?.toString(), user.auth?.toString())
                        .map {
                            it.data?.let { key -> resultKeys.add(key) }
                            // index counts answered lookups; the filter below passes only on the
                            // last answer, so an empty users list emits nothing, and one failed
                            // lookup fails the whole stream.
                            index += 1
                            index
                        }
                })
            .filter { index == numberOfParticipants }
            .flatMap {
                when (resultKeys.size) {
                    // Example: two users with keys k1 and k2 plus firebaseKey f give three keys
                    // and a common-thread search; a missing or repeated key leaves fewer and gives
                    // an empty result.
                    users.size + 1 -> {
                        getCommonThreads(resultKeys.toList(), firebaseKey)
                    }
                    else                     -> {
                        emptyList<KeyList>().handleList()
                    }
                }
            }
    }
}
