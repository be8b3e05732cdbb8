/*
 * Connects the login feature to the remote login API and to local user storage. Remote calls send
 * fixed routing values, and the raw reply goes to a mapper function through flatMap to become the
 * domain result. clear and checkUserforMaxID work only on local DAOs. checkUserforMaxID keeps the
 * stored user-ID record matched to the ID it is given.
 */
package com.oa.v2.school.data.repo.login

import com.google.firebase.database.FirebaseDatabase
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.data.api.LoginAPI
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserIDDao
import com.oa.v2.school.data.model.UserIDModel
import com.oa.v2.school.data.model.UserModelMapper
import com.oa.v2.school.domain.entity.BindedAccount
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response

import io.reactivex.Observable

import javax.inject.Inject

class LoginRepoImpl @Inject constructor(val userDao: UserDao,
                                        private val userIDDao: UserIDDao,
                                        private val loginAPI: LoginAPI,
                                        val userModelMapper: UserModelMapper,
                                        val firedb: FirebaseDatabase) : LoginRepo {

    /**
     * Besides the API reply, the mapper also receives this repository and the password that was
     * sent.
     */
    override fun authenticateFromRemote(username: String, password: String) =
            loginAPI.getUser(username, password,school_id =  AppDelegate.SCHOOL_ID,function =  "Accounts",api =  "login2",flag =  "logThisUser")
                    .flatMap(authenticateFromRemoteMapper(this, password))

    override fun clear() = userDao.clear()

    /**
     * Every argument is nullable and is forwarded as given. Only api, module, function and level
     * are fixed here, with level always 2.
     */
    override fun bindSISAccount(uid: Long?,
                                auth: Int?,
                                username: String?,
                                password: String?,
                                newemail: String?,
                                contact: String?,
                                newPassword: String?) =
            loginAPI.bindSISAccount(api = "login2",
                    module = "Accounts",
                    function = "bindAccount",
                    old_login = username,
                    old_password = password,
                    new_email = newemail,
                    contact = contact,
                    new_password = newPassword,
                    level = 2,
                    user_id = uid,
                    auth_key = auth)
                    .flatMap(bindSISAccountMapper)

    /**
     * A repeat call with the same ID as the stored first record leaves storage unchanged. A
     * different ID replaces what is stored.
     */
    override fun checkUserforMaxID (userID:String?){
        val currentmodel = userIDDao.getFirst()
        // A missing record counts as the empty string. With nothing stored, any non-empty ID
        // differs and triggers a reset. A null ID does too, because the empty string never equals
        // null.
        val currentuserID = currentmodel?.userID ?:""
        if (currentuserID !=userID){
            //clear the stored user ids
            UserIDDao().clear()
            //then, create a new one
            val newUserIDmodel = UserIDModel(userID)
            val newUserIDDao = UserIDDao()
            newUserIDDao.create(newUserIDmodel)
        }
    }
}
