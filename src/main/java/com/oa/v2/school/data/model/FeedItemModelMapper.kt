/*
 * Converts the data-layer models of feed posts, comments, polls, remarks, audiences and classes
 * into the domain entities the app shows. Each mapper creates a new entity and copies the fields
 * one by one. Nested lists are mapped element by element. A null list stays null and an empty list
 * stays empty. FeedItemModelMapper passes each comment and poll of a post to its own
 * CommentItemModelMapper and pollMapper instances.
 */
package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.AudienceItem
import com.oa.v2.school.domain.entity.Audiences
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.FileItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.domain.entity.Remarks
import javax.inject.Inject

class FeedItemModelMapper @Inject constructor() {

    /**
     * Both helper mappers have no-argument constructors, so they are created directly here instead
     * of being injected.
     */
    private val commentMapper = CommentItemModelMapper()
    private val pollMapper = pollMapper()

    fun toOutput(model: FeedItemModel) = FeedItem().apply {
        id = model.id
        uid = model.uid
        auth = model.auth
        name = model.name
        avatar = model.avatar
        post = model.post
        datePosted = model.datePosted
        dateUpdated = model.dateUpdated
        likes = model.likes
        isLiked = model.isLiked
        views = model.views
        commentCount = model.commentCount
        // A post whose model has null comments gets null here, not an empty list.
        comments = model.comments?.map { commentMapper.toOutput(it) }
        poll = model.poll?.map { pollMapper.toOutput(it) }
        pollEnd = model.pollEnd
        showPoll = model.showPoll
        // toList gives the entity its own list, so later changes to the model's images list do not
        // reach the entity.
        images = model.images?.toList()
        // Each file becomes a new FileItem that carries only the file, name and size.
        files = model.files?.map { FileItem().apply { file = it.file; name = it.name; size = it.size } }
        video = model.video
        link = model.link
        linkImg = model.linkImg
        linkTitle = model.linkTitle
        linkDesc = model.linkDesc
        // Audience entries keep only id and name, so any other fields of the model items are
        // dropped.
        audience = model.audience?.map { AudienceItem(it.id, it.name) }
        pinned = model.pinned
        classId = model.classId
        status = model.status
        submission = model.submission
        submissionDate = model.submissionDate
        submitStatus = model.submitStatus
        gradeStatus = model.gradeStatus
    }
}

class CommentItemModelMapper @Inject constructor() {

    fun toOutput(model: CommentItem) = Comment().apply {
        id = model.id
        bulletinId = model.bulletinId
        userId = model.userId
        userType = model.userType
        img = model.img
        name = model.name
        comment = model.comment
        dateCommented = model.dateCommented
        dateUpdated = model.dateUpdated
    }
}

class pollMapper @Inject constructor() {

    fun toOutput(model: PollModel) = Poll().apply {
        id = model.id
        choices = model.choices
        votes = model.votes
        // userVote is copied into a new list, in the same way as images above.
        userVote = model.userVote?.toList()
        isVoted = model.isVoted
    }
}

class RemarksModelMapper @Inject constructor() {

    fun toOutput(model: RemarksModel) = Remarks().apply {
        id = model.id
        name = model.name
        avatar = model.avatar
        remarks = model.remarks
        grade = model.grade
        dateCreated = model.dateCreated
    }
}

class AudiencesModelMapper @Inject constructor() {

    fun toOutput(model: AudiencesModel) = Audiences().apply {
        audience = model.audience?.map { AudienceItem(it.id, it.name) }
    }
}

class ClassItemModelMapper @Inject constructor() {

    fun toOutput(model: ClassItemModel) = ClassItem().apply {
        id = model.id
        className = model.className
        owner = model.owner
        classCode = model.classCode
    }
}
