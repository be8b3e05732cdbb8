/*
 * Shows a swipeable walkthrough at launch while the view model checks the stored user and the
 * installed build, then sends the user to the main screen or the login screen. onCreate reads the
 * "activity" extra, starts validateUser and validateApk, and subscribes to walkThroughLiveData and
 * localFeedItemLiveData. When the walkthrough signal is true, a remote config value decides
 * between showing ForceUpdateFragment and observing validationLiveData. A successful validation
 * loads cached feed items, which are passed on to MainActivity. A validation error instead clears
 * push subscriptions, the Realm tables and preferences, and then opens login.
 */
package com.oa.v2.school.presentation.splash

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.log
import com.oa.v2.school.common.startActivityFromTop
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.common.visible
import com.oa.v2.school.data.model.CalendarItemModel
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatMembersModel
import com.oa.v2.school.data.model.ClassItemModel
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.NotifItemModel
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.di.OAViewModelFactory
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.domain.entity.WalkData
import com.oa.v2.school.presentation.common.BaseActivity
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.login.LoginActivity
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.widget.CustomPagerAdapter
import com.oa.v2.school.presentation.widget.CustomScroller
import com.vicpin.krealmextensions.deleteAll
import kotlinx.android.synthetic.main.activity_splash.*
import java.lang.reflect.Field
import javax.inject.Inject

/**
 * The Callback implementation is onSkip, which the pager adapter calls when the user skips the
 * walkthrough.
 */
class SplashActivity : BaseActivity(), CustomPagerAdapter.Callback {

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<SplashViewModel>

    @Inject
    lateinit var preferences: Preferences

    @Inject
    lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * Lazy, so the factory is read on first use in onCreate rather than at construction, before
     * the lateinit field holds a value.
     */
    private val viewModel: SplashViewModel by lazy {
        ViewModelProviders.of(this, viewModelFactory)[SplashViewModel::class.java]
    }

    val user: User? by lazy {
        preferences.readUser()
    }

    val walkDataList = arrayListOf<WalkData>()
    var isGetStarted = false
    /**
     * Defaults to 1. Any other value from the "activity" extra makes localListObserver also
     * forward the notification extras.
     */
    private var direction = 1
    /**
     * Never cleared, so each successful emission appends to the items already collected.
     */
    private var feedItemList = arrayListOf<FeedItem>()

    companion object {
        const val NOTIF = 2
    }

    /**
     * SUCCESS and DEFAULT both go on to load the cached feed, ERROR runs a full local logout, and
     * every other status is ignored.
     */
    private val userObserver = Observer<Response<User>> { response ->
        response?.let { r ->
            when (r.status) {
                Status.SUCCESS, Status.DEFAULT -> {
                    viewModel.getFeedItemFromLocal()
                }
                Status.ERROR -> {
                    // Runs before preferences.clear because unsubscribe reads the user from
                    // preferences; once they are cleared, no topics would be dropped.
                    unsubscribe()
                    AppDelegate.clearSocketData()
                    (application as AppDelegate).client?.disconnect()
                    UserModel().deleteAll()
                    FeedItemModel().deleteAll()
                    ClassItemModel().deleteAll()
                    CalendarItemModel().deleteAll()
                    NotifItemModel().deleteAll()
                    ChatItem().deleteAll()
                    ChatMembersModel().deleteAll()
                    preferences.clear()
                    startActivityFromTop(this, LoginActivity::class.java)
                }
                else -> {}
            }
        }
    }

    private val localListObserver = Observer<ResponseList<FeedItem>> { list ->
        when (list?.status) {
            Status.SUCCESS, Status.DEFAULT -> {
                // A null data list adds nothing, and MainActivity is still started, with an empty
                // list.
                list.data?.forEach {
                    feedItemList.add(FeedItem(it))
                }
                val intent = Intent(applicationContext, MainActivity::class.java)
                if (direction == 1) {
                    intent.putParcelableArrayListExtra("tempFeedItem",feedItemList)
                } else {
                    intent.putParcelableArrayListExtra("tempFeedItem",feedItemList)
                    // If the extras are missing, the defaults of 0 for notifId and 1 for
                    // actionCode are passed on.
                    intent.putExtra("notifId", this@SplashActivity.intent.getLongExtra("notifId", 0))
                    intent.putExtra("actionCode", this@SplashActivity.intent.getIntExtra("actionCode", 1))
                }
                startActivity(intent)
                // Finishing removes the splash screen from the back stack, so Back from
                // MainActivity does not return here.
                finish()
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        direction = intent.getIntExtra("activity", 1)
        // The requests start before the observers are attached. LiveData gives its latest value to
        // a new observer, so a result that arrives early is still delivered.
        viewModel.validateUser(this)
        viewModel.validateApk()
        initViews()
        initListeners()
        initBindings()
    }

    override fun getVm(): ViewModel = viewModel

    override fun getOwner(): LifecycleOwner = this

    private fun initViews() {
        walkDataList.add(WalkData(R.drawable.ic_walk_1, "School Newsfeed", getString(R.string.walk_1)))
        walkDataList.add(WalkData(R.drawable.ic_walk_2, "Online Class", getString(R.string.walk_2)))
        walkDataList.add(WalkData(R.drawable.ic_walk_3, "Messaging", getString(R.string.walk_3)))
        walkDataList.add(WalkData(R.drawable.ic_walk_4, "School Calendar", getString(R.string.walk_4)))

        // Replace the pager's private scroller with a custom one through reflection
        try {
            val mScroller: Field = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            val scroller = CustomScroller(walk_pager.context, AccelerateInterpolator())
            // If the field lookup or the set call fails, the error is only logged and the pager
            // keeps its default scroller.
            mScroller.set(walk_pager, scroller)
        } catch (e: Exception) {
            log(e.message.toString())
        }

        // The indicator count comes from the list, so the four pages added above give four
        // indicator dots.
        walk_indicator.count = walkDataList.size
        walk_indicator.setViewPager(walk_pager)
        walk_pager.adapter = CustomPagerAdapter(this, walkDataList, this)
    }

    private fun initListeners() {
        walk_pager.addOnPageChangeListener(PageChangeListener(this))
    }

    private fun initBindings() {
        viewModel.localFeedItemLiveData.observe(this, localListObserver)
        viewModel.walkThroughLiveData.observe(this, Observer {
            if (it!!) {
                log(firebaseRemoteConfig.getString("com.oa.v2.wccqc".replace(".", "_")))
                gone(fl_main_splash)
                // A remote version other than this build's forces an update
                if (firebaseRemoteConfig.getString("com.oa.v2.wccqc".replace(".", "_")).isNullOrBlank() || firebaseRemoteConfig.getString("com.oa.v2.wccqc".replace(".", "_")) == "3.0.9-19") {
                    // The user result is observed only here, so it is acted on only after the
                    // walkthrough signal is true and the remote check has passed.
                    viewModel.validationLiveData.observe(this, userObserver)
                } else {
                    addFragment(ForceUpdateFragment())
                }
            } else {
                visible(fl_main_splash)
            }
        })
    }

    /**
     * Cancels every shown notification, then drops each push topic built from the stored user.
     * Nothing is unsubscribed if no user is stored.
     */
    private fun unsubscribe() {
        val nManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nManager.cancelAll()
        preferences.readUser()?.let { user->
            FirebaseMessaging.getInstance().unsubscribeFromTopic(
                when (user.userType) {
                    1 -> "nsp_pt6z-student"
                    2 -> "nsp_pt6z-employee"
                    5 -> "nsp_pt6z-parent"
                    4 -> "nsp_pt6z-subadmin"
                    else -> "nsp_pt6z-all"
                }
            )

            FirebaseMessaging.getInstance().unsubscribeFromTopic("nsp_pt6z-" + user.uid + "-" + user.userType)

            // Same pattern with both parts hashed. A null uid or userType becomes the text "null"
            // in the template instead of a hash.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("nsp_pt6z-${user.uid?.toString()?.toMD5()}-${user.userType?.toString()?.toMD5()}")

            // Per-class topics are dropped only for userType 1 or 2. Each uses the class id and
            // the user's label in lower case.
            if(user.userType==1 || user.userType==2){
                user.classes?.forEach {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("nsp_pt6z-class-${it?.classId}-${user.label?.toLowerCase()}")
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The build check runs again each time the activity comes back from being stopped.
        viewModel.validateApk()
    }

    /**
     * Skipping opens login directly and hides the splash frame, without waiting for validation.
     */
    override fun onSkip() {
        startActivityFromTop(this, LoginActivity::class.java)
        gone(fl_main_splash)
    }

    /**
     * The fragment replaces the content of fl_splash with a fade animation and is added to the
     * back stack, which onBackPressed counts.
     */
    private fun addFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        ).replace(R.id.fl_splash, fragment, fragment.javaClass.simpleName)
            .addToBackStack(null).commit()
    }

    override fun onBackPressed() {
        // With exactly one entry on the back stack, for example the force-update fragment, Back
        // ends the process instead of popping the entry, so that screen cannot be dismissed.
        if (supportFragmentManager.backStackEntryCount == 1) {
            System.exit(0)
        } else {
            super.onBackPressed()
        }
    }
}
