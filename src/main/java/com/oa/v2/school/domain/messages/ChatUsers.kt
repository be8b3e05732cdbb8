package com.oa.v2.school.domain.messages

import com.oa.v2.school.common.toMD5
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.entity.User
import org.json.JSONObject

/**
 * How the chat server names the user: "md5(uid)-md5(userType)".
 */
fun User?.chatCreds() = "${toMD5(this?.uid.toString())}-${toMD5(this?.userType.toString())}"

/**
 * Users as the chat calls take them: by index ("0", "1", ...), each as {uid, auth}.
 */
fun List<ListUsers>.toUserInfo() = HashMap<String, JSONObject>().also { info ->
    forEachIndexed { i, user -> info[i.toString()] = JSONObject().put("uid", user.id).put("auth", user.auth) }
}
