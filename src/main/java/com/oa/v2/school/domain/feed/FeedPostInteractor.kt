/*
 * Passes the post-writing calls to FeedPostRepo. getAudiences and postFeed add the user's uid and
 * userType from Preferences and AppDelegate.SCHOOL_ID; getLocalImages needs neither.
 */
package com.oa.v2.school.domain.feed

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.data.repo.feed.FeedPostRepo
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.AttachFile
import javax.inject.Inject

class FeedPostInteractor @Inject constructor(private val feedPostRepo: FeedPostRepo,
                                             private val pref: Preferences) : FeedPostUseCases {

    /**
     * Needs no user: the repository's Single is returned as it is.
     */
    override fun getLocalImages() = feedPostRepo.getLocalImages()

    override fun getAudiences(cId: Long?, eId: Long?) = pref.readUser().let { user ->
        feedPostRepo.getAudiences(user?.uid, user?.userType, AppDelegate.SCHOOL_ID, cId, eId)
    }

    /**
     * The repository takes the uid as an Int, so it is converted with toInt(), and a missing user
     * gives null. The arguments are also reordered to the repository's order, with cId moved after
     * linkDesc.
     */
    override fun postFeed(pid: Long?, cId: Long?, post: String?, link: String?, linkImg: String?, linkTitle: String?, linkDesc: String?,
                          submissionDate: String?, choices: String?, pollDate: String?, files: List<AttachFile>?,
                          audience: List<String>?) = pref.readUser().let { user ->
        feedPostRepo.postFeed(user?.uid?.toInt(), user?.userType, AppDelegate.SCHOOL_ID, pid, post, link, linkImg, linkTitle, linkDesc, cId,
                submissionDate, choices, pollDate, files, audience)
    }
}
