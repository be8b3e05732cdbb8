/*
 * Turns server replies for feed actions into the app's Response and ResponseList streams, as
 * RxJava Function objects that return an ObservableSource. Some mappers test status 1 themselves
 * and fail with the server's message; the others go through checked. Mappers that change a post or
 * a comment also write to the Realm cache before they emit. Cache rows are keyed "<table>_<id>",
 * with the table taken from the repo's getTable(cId, eId), so the cached feed follows what the
 * server did. localImagesMapper reads a MediaStore cursor into LocalImage values.
 */
package com.oa.v2.school.data.repo.feed

import android.database.Cursor
import android.provider.MediaStore
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.common.UploadData
import com.oa.v2.school.data.common.checked
import com.oa.v2.school.data.model.ClassItemModelMapper
import com.oa.v2.school.data.model.CommentItem
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.NotifResponseModel
import com.oa.v2.school.data.model.PollModel
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Like
import com.oa.v2.school.domain.entity.LocalImage
import com.oa.v2.school.domain.entity.LogCounter
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.NotifResponse
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.vicpin.krealmextensions.save
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.realm.RealmList

/**
 * The one post asked for; a reply without it is refused with the server's message.
 */
class PostDetailsMapper : Function<ResponseListAPI<FeedItemModel>, ObservableSource<Response<FeedItem>>> {
    private val mapper = FeedItemModelMapper()

    /**
     * The reply needs both status 1 and at least one post. firstOrNull turns a null or empty data
     * list into an error, and any further posts are ignored. If the server sent no message, the
     * Throwable has none.
     */
    override fun apply(response: ResponseListAPI<FeedItemModel>): ObservableSource<Response<FeedItem>> {
        val post = response.data?.firstOrNull()
        return if (response.status != 1 || post == null) Observable.error(Throwable(response.message))
        else mapper.toOutput(post).handle(response.message ?: "")
    }
}

/**
 * A reply without data still emits a value, because None is put in its place.
 */
class SubmitFileMapper : Function<ResponseAPI<Any>, ObservableSource<Response<Any>>> {
    override fun apply(response: ResponseAPI<Any>) = response.checked { data, message -> (data ?: None()).handle(message) }
}

/**
 * Each upload event of a submission: progress passes as it is, a finished upload is checked by
 * the server's status.
 */
class SubmitUploadMapper : Function<UploadData, ObservableSource<Response<Any>>> {
    /**
     * Whatever data.handle() emits is rebuilt as a success with its data and msg, typed as Any.
     */
    override fun apply(data: UploadData): ObservableSource<Response<Any>> = data.handle().map { Response.success<Any>(it.data, it.msg) }
}

/**
 * The post's new likes, also kept in the cached post.
 */
class LikeFeedMapper(private val repo: FeedRepoImpl, private val cId: Long?, private val eId: Long?,
                     private val id: Long?, private val toLike: Boolean?) : Function<ResponseAPI<Like>, ObservableSource<Response<Like>>> {
    /**
     * If the server returns no like, one is built from the request: toLike true gives isLiked "1",
     * and false or null gives "0".
     */
    override fun apply(response: ResponseAPI<Like>) = response.checked { data, message ->
        val like = data ?: Like().apply { isLiked = if (toLike == true) "1" else "0" }
        // The key is the feed's table, an underscore and the post id; for example, table T and id
        // 42 give "T_42".
        repo.feedItemDao.update(PostSpecification("${repo.getTable(cId, eId)}_$id")) { post ->
            post.likes = like.likes ?: post.likes
            post.isLiked = like.isLiked
        }
        like.handle(message)
    }
}

/**
 * Only the message is used; any data is dropped and a fresh None is emitted.
 */
class ActionPendingFeedMapper : Function<ResponseAPI<Any>, ObservableSource<Response<None>>> {
    override fun apply(response: ResponseAPI<Any>) = response.checked { _, message -> None().handle(message) }
}

/**
 * Same shape as ActionPendingFeedMapper: the data is dropped and None is emitted.
 */
class PinPostMapper : Function<ResponseAPI<Any>, ObservableSource<Response<None>>> {
    override fun apply(response: ResponseAPI<Any>) = response.checked { _, message -> None().handle(message) }
}

/**
 * The deleted post also leaves the cache of its feed.
 */
class DeleteFeedMapper(private val repo: FeedRepoImpl, private val cId: Long?, private val eId: Long?,
                       private val id: Long?) : Function<ResponseAPI<Any>, ObservableSource<Response<None>>> {
    /**
     * The cache row is removed before None is emitted, so a feed reloaded from the cache after
     * this no longer has the post.
     */
    override fun apply(response: ResponseAPI<Any>) = response.checked { _, message ->
        repo.feedItemDao.delete(PostSpecification("${repo.getTable(cId, eId)}_$id"))
        None().handle(message)
    }
}

/**
 * The poll after the vote, also kept in the cached post.
 */
class AddVoteMapper(private val repo: FeedRepoImpl, private val pId: Long?, private val cId: Long?,
                    private val eId: Long?) : Function<ResponseListAPI<PollModel>, ObservableSource<ResponseList<Poll>>> {
    /**
     * A status other than 1 fails before the cache is touched.
     */
    override fun apply(response: ResponseListAPI<PollModel>): ObservableSource<ResponseList<Poll>> =
            if (response.status != 1) Observable.error(Throwable(response.message))
            else {
                // A null list counts as empty, so the cached poll is then cleared rather than left
                // as it was.
                val poll = response.data ?: emptyList()
                // Here the post id is pId, so the key is "<table>_<pId>".
                repo.feedItemDao.update(PostSpecification("${repo.getTable(cId, eId)}_$pId")) { post ->
                    post.poll = RealmList<PollModel>().apply { addAll(poll) }
                }
                poll.map { repo.pollMapper.toOutput(it) }.handleList(response.message ?: "")
            }
}

class PreviewAttachmentsMapper : Function<ResponseAPI<LogCounter>, ObservableSource<Response<LogCounter>>> {
    /**
     * An empty LogCounter stands in when the reply carries none.
     */
    override fun apply(response: ResponseAPI<LogCounter>) = response.checked { data, message -> (data ?: LogCounter()).handle(message) }
}

/**
 * The ids of edited posts waiting for approval, passed on as they are.
 */
class StudUpdatePostMapper : (Long) -> Long {
    override fun invoke(pid: Long) = pid
}

/**
 * Status 1 while the post still takes submissions; else refused with the server's reason.
 */
class CheckTimeMapper : Function<ResponseAPI<Int>, ObservableSource<Response<Int>>> {
    /**
     * The data goes out as it is, null included, wrapped directly with Observable.just instead of
     * handle.
     */
    override fun apply(response: ResponseAPI<Int>) = response.checked { data, message -> Observable.just(Response.success(data, message)) }
}

class ClassNotifFeedMapper : Function<ResponseAPI<NotifResponseModel>, ObservableSource<Response<NotifResponse>>> {
    private val classMapper = ClassItemModelMapper()
    private val feedMapper = FeedItemModelMapper()

    override fun apply(response: ResponseAPI<NotifResponseModel>) = response.checked { data, message ->
        NotifResponse().apply {
            // Each part is mapped only when present. A reply with only a feed item gives a
            // NotifResponse whose class_item is null, and null data leaves both parts null.
            class_item = data?.class_item?.let { classMapper.toOutput(it) }
            feed_item = data?.feed_item?.let { feedMapper.toOutput(it) }
        }.handle(message)
    }
}

/**
 * The new comment, cached under its post's feed.
 */
fun addCommentHandler(repo: FeedCommentRepoImpl, cId: Long?, eId: Long?, postId: Long?) =
        Function<ResponseAPI<CommentItem>, ObservableSource<Response<Comment>>> { response ->
            response.checked { data, message ->
                val comment = data ?: return@checked Observable.error<Response<Comment>>(Throwable(response.message))
                // The comment gets the same "<table>_<id>" key that deleteCommentHandler and
                // commentSpec look up; for example, table T and id 9 give "T_9".
                comment.table = repo.getTable(cId, eId)
                comment.idAndTable = "${comment.table}_${comment.id}"
                // localCommentsSpec filters on bulletinId, so a reply without one takes the post
                // id from the request; otherwise the saved comment would not show under its post.
                if (comment.bulletinId == null) comment.bulletinId = postId
                // The comment is stored in Realm before it is mapped and emitted.
                comment.save()
                repo.commentItemModelMapper.toOutput(comment).handle(message)
            }
        }

/**
 * The deleted comment also leaves the cache.
 */
fun deleteCommentHandler(repo: FeedCommentRepoImpl, cId: Long?, eId: Long?, comId: Long?, postId: Long?) =
        Function<ResponseAPI<Any>, ObservableSource<Response<None>>> { response ->
            response.checked { _, message ->
                repo.commentItemDao.delete(commentSpec("${repo.getTable(cId, eId)}_$comId"))
                None().handle(message)
            }
        }

/**
 * The images' paths and sizes, in the cursor's order.
 */
val localImagesMapper = Function<Cursor, List<LocalImage>> { cursor ->
    val images = mutableListOf<LocalImage>()
    // Reading starts at the cursor's current position. A fresh cursor sits before its first row,
    // so every row is read, and an empty cursor gives an empty list.
    while (cursor.moveToNext()) {
        // getColumnIndexOrThrow throws if the query did not select the DATA or SIZE column.
        images.add(LocalImage(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)),
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))))
    }
    // The mapper closes the cursor itself, so the caller must not use it afterwards.
    cursor.close()
    images
}
