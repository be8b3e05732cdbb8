/*
 * Wires the feed's API and repositories for Robolectric tests the way the DI modules do, signs a
 * user into Preferences, empties the Realm cache and pumps the main looper until a condition
 * holds. Tests call signIn before building a view model so the interactor reads that user. They
 * call await after an asynchronous request so that values posted to the main thread are delivered
 * before they are checked.
 */
package com.oa.v2.school.presentation.main.feed

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.data.model.CommentItemDao
import com.oa.v2.school.data.model.CommentItemModelMapper
import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.data.model.FeedItemModelMapper
import com.oa.v2.school.data.model.RemarksModelMapper
import com.oa.v2.school.data.model.pollMapper
import com.oa.v2.school.data.repo.feed.FeedCommentRepoImpl
import com.oa.v2.school.data.repo.feed.FeedRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.FeedModule
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.User
import io.realm.Realm
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The feed's parts joined as FeedModule and AppModule join them, against the stand-in server.
 */
object FeedKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** A started app (the repositories' live streams run). */
    class Owner : LifecycleOwner {
        // The registry is set straight to RESUMED, so anything the repository ties to this owner
        // counts as active at once; no lifecycle events are sent later.
        private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    fun signIn(uid: Long, type: Int) = Preferences(app).apply { saveUser(User().apply { this.uid = uid; userType = type }) }

    private fun retrofit() = AppModule().retrofit(app, AppModule().gson())

    fun feedAPI() = FeedModule.feedAPI(retrofit())

    fun feedRepo() = FeedRepoImpl(app, feedAPI(), FeedModule.notifAPI(retrofit()), FeedItemDao(), FeedItemModelMapper(), pollMapper(),
            RemarksModelMapper(), RxSched(), Owner())

    fun commentRepo() = FeedCommentRepoImpl(feedAPI(), CommentItemDao(), FeedItemDao(), CommentItemModelMapper())

    fun clearCache() = Realm.getDefaultInstance().executeTransaction { it.deleteAll() }

    /** Runs the main looper until the condition holds (10 s at most). */
    fun await(condition: () -> Boolean) {
        // 500 rounds of a looper idle plus a 20 ms sleep make the 10 s bound; the condition is
        // checked after each idle so main-thread work queued by the request runs first.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out")
    }
}
