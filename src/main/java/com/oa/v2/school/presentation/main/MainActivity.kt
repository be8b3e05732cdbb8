/*
 * Hosts the main screen: a navigation drawer, a toolbar, bottom tabs and a fragment container,
 * with screen changes delegated to MainNavigator. onCreate registers the connectivity and download
 * receivers and builds views, then listeners, then LiveData bindings, in that order. It then
 * schedules InitBindingsTask after a delay taken from the intent's "type" extra. Fragments
 * register back handlers and references in two string-keyed TreeMaps, and onBackPressed consults
 * them in a fixed priority order. Sign-out cancels notifications, drops messaging topics and
 * connections, wipes the local tables, cookies and preferences, and then opens LoginActivity.
 */
package com.oa.v2.school.presentation.main

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.ConnectivityReceiver
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.loadImage
import com.oa.v2.school.common.log
import com.oa.v2.school.common.startActivityFromTop
import com.oa.v2.school.common.toMD5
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
import com.oa.v2.school.domain.entity.NotifItem
import com.oa.v2.school.presentation.common.BaseActivity
import com.oa.v2.school.presentation.common.DownloadReceiver
import com.oa.v2.school.presentation.main.documents.OpenDownloadListener
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.login.LoginActivity
import com.oa.v2.school.presentation.main.calendar.AddCalendarEventFragment
import com.oa.v2.school.presentation.main.feed.FeedCommentViewFragment
import com.oa.v2.school.presentation.main.feed.FeedPostFragment
import com.oa.v2.school.presentation.main.webview.WebViewFragment
import com.oa.v2.school.presentation.widget.BottomNavigationView
import com.oa.v2.school.presentation.widget.CustomCab
import com.oa.v2.school.presentation.widget.CustomCabView
import com.oa.v2.school.presentation.widget.NavigationDrawerView
import com.oa.v2.school.presentation.widget.NavigationItem
import com.vicpin.krealmextensions.deleteAll

import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Timer
import java.util.TreeMap

import javax.inject.Inject

import me.grantland.widget.AutofitHelper

/**
 * Serves as its own navigator delegate, drawer-item delegate and connectivity listener. It is also
 * a back handler, registered under "MainActivity" while the drawer is open.
 */
class MainActivity : BaseActivity(), MainNavigator.Delegate, NavigationDrawerView.Delegate,
                     MainNavigator.OnBack, HasAndroidInjector, ConnectivityReceiver.ConnectivityReceiverListener{

    /**
     * Dagger dispatcher that androidInjector hands to children asking this activity for injection.
     */
    @Inject
    lateinit var anyDispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    override fun androidInjector(): AndroidInjector<Any> = anyDispatchingAndroidInjector

    override fun getOwner(): LifecycleOwner = this

    /**
     * Gives BaseActivity no model; MainViewModel is reached through viewModel instead.
     */
    override fun getVm(): ViewModel? = null

    @Inject
    lateinit var viewModelFactory: OAViewModelFactory<MainViewModel>

    /**
     * Built on first read, so that read must come after viewModelFactory is injected. The provider
     * keeps one instance per activity scope across configuration changes.
     */
    internal val viewModel by lazy { ViewModelProviders.of(this, viewModelFactory).get(MainViewModel::class.java) }

    /**
     * Passes this activity both as the navigator's Delegate and as its OnBack.
     */
    val navigator by lazy { MainNavigator(this, this) }

    @Inject
    lateinit var preferences: Preferences

    /**
     * Read from preferences once, on first access; signout dereferences it with !!.
     */
    val user by lazy { preferences.readUser() }

    val connectivityReceiver = ConnectivityReceiver()
    val downloadReceiver = DownloadReceiver()

    lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * A TreeMap orders entries by key, not by insertion. lastEntry in onBackPressed is therefore
     * the alphabetically greatest key: with "FeedFragment" and "MainActivity" registered,
     * "MainActivity" handles back whichever was added last.
     */
    private var onBack = TreeMap<String, MainNavigator.OnBack>()
    /**
     * Fragment references looked up by fixed string keys in onBackPressed and onClick; adding the
     * same key again replaces the old entry.
     */
    private var fragRef = TreeMap<String, Fragment>()

    /**
     * Filled from the current intent's extras by intentHolder.
     */
    private var action: Int? = null
    private var notif_id : Long? = null

    /**
     * While either of these is non-null, back press finishes both contextual bars instead of
     * navigating.
     */
    var customCab: CustomCab? = null
    var customCabView: CustomCabView? = null

    /**
     * Keeps only the latest status dialog, so netStatusDialog can dismiss it before showing a new
     * one.
     */
    private var dialog: AlertDialog? = null

    /**
     * Skips the "Connected" dialog on the first connectivity callback. A first callback reporting
     * no connection still shows the dialog.
     */
    private var firstView = true

    /**
     * Stays empty unless the launching intent carries a "tempFeedItem" list; it is handed to
     * navigator.initialize.
     */
    private var tempFeedItem = ArrayList<FeedItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Prompts the user when Play services are missing or out of date; repeated in onResume.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)

        //internet connectivity
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) )
        // DownloadReceiver.downloadListener is shared static state, so the latest activity to run
        // onCreate sets it. It is built on the application context.
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        DownloadReceiver.downloadListener = OpenDownloadListener(applicationContext)

        (application as AppDelegate).addActRef ("MainActivity", this)

        // An absent extra returns null, which keeps the current empty list.
        tempFeedItem = intent.getParcelableArrayListExtra<FeedItem>("tempFeedItem") ?: tempFeedItem

        // initListeners reads drawerToggle, a lateinit set in initViews, so this order must hold.
        initViews(savedInstanceState, tempFeedItem)
        initListeners()
        initBindings()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, since the user may have changed Play services while the app
        // was in the background.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
        (application as AppDelegate).setConnectivityListener(this)
    }

    /**
     * Example: a first callback with true shows nothing, a later false shows "Ooops!", and a
     * following true shows "Connected".
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (isConnected) {
            if (!firstView) netStatusDialog(
                        ContextCompat.getDrawable(this, R.drawable.ic_with_connection),
                        "Connected",
                        "You are now connected to internet")
        } else {
            netStatusDialog(
                        ContextCompat.getDrawable(this, R.drawable.ic_without_connection),
                    "Ooops!", "No internet connection. \nPlease check your internet settings.")
        }

        // Cleared after either branch, so only the very first callback can be silent.
        firstView = false
    }

    /**
     * Inflates a fresh layout on every call and fills in the header, description and image before
     * showing it.
     */
    private fun netStatusDialog(img: Drawable?, header: String, description: String){

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_net_status, null)
        val builder = AlertDialog.Builder(this).setView(view)

        val desc = view.findViewById<TextView>(R.id.dialog_description)
        val headerTxt = view.findViewById<TextView>(R.id.dialog_header)
        val image = view.findViewById<ImageView>(R.id.dialog_image)

        // Dismissing first stops repeated connectivity changes from stacking dialogs.
        dialog?.dismiss()

        dialog = builder.create()

        headerTxt.text = header
        // createFromAsset throws if the font asset is absent.
        headerTxt.typeface = Typeface.createFromAsset(assets, "fonts/SF-Pro-Display-Semibold.otf")

        desc.text = description

        image.setImageDrawable(img)

        dialog?.show()
    }

    private fun initViews(savedInstanceState: Bundle?, tempFeedItem: java.util.ArrayList<FeedItem>) {
        setSupportActionBar(tlbar_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        drawerToggle = ActionBarDrawerToggle(this, dwr_main, tlbar_main, R.string.app_name, R.string.app_name)
        drawerToggle.setHomeAsUpIndicator(ResourcesCompat.getDrawable(resources, R.drawable.burger_menu_20, theme))
        // With the built-in indicator off, the toolbar shows the custom burger drawable. Its
        // clicks reach drawerListener through setToolbarNavigationClickListener instead of the
        // toggle's own handling.
        drawerToggle.isDrawerIndicatorEnabled = false
        drawerToggle.syncState()

        // Shrinks the toolbar title between 16 and 18 so long titles fit.
        val autofit = AutofitHelper.create(txt_tlbar_main)
        autofit.setMinTextSize(16f)
        autofit.setMaxTextSize(18f)
        autofit.isEnabled = true

        // Passes saved state so the navigator can restore its screens after recreation.
        navigator.initialize(savedInstanceState, tempFeedItem)
        img_user_avatar.loadImage(preferences.avatar, null)
        txt_user_name.text = preferences.name
    }

    /**
     * Registers this activity as a back handler before opening the drawer, so back closes the
     * drawer through performBack. onDrawerClosed removes the entry again.
     */
    val drawerListener = View.OnClickListener {
        if (dwr_main.isDrawerVisible(GravityCompat.START)) dwr_main.closeDrawer(GravityCompat.START)
        else {
            addOnBack("MainActivity", this)
            dwr_main.openDrawer(GravityCompat.START)
        }
    }

    private fun initListeners() {
        drawerToggle.setToolbarNavigationClickListener(drawerListener)

        dwr_main.addDrawerListener(object: DrawerLayout.DrawerListener{
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
                // Also runs for swipe and programmatic closes, so the "MainActivity" handler never
                // outlives an open drawer.
                removeOnBackStack("MainActivity")
            }

            override fun onDrawerOpened(drawerView: View) {
            }
        })

        btmtl_main.setListener(navigator)
        nav_main.setListener(this)
        // Opens the account binding screen and closes the drawer.
        fl_bind.setOnClickListener {
            navigator.goTo(ScreenKeys.BIND_SIS_ACCOUNT)
            dwr_main.closeDrawer(GravityCompat.START)
        }

        fl_signout.setOnClickListener(SignOutClickListener(this))
    }

    /**
     * setIntent lets later reads of intent see the new extras rather than the launching ones.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A null intent makes the comparison false, giving the 3000 ms delay. Timer runs its task
        // on a background thread.
        val time = if (intent?.getIntExtra("type", 0) == 1) 500L else 3000L
        Timer().schedule(NewIntentTask(this), time)
    }

    /**
     * Observers are tied to this activity's lifecycle, so they stop receiving values after
     * destruction.
     */
    private fun initBindings() {
        viewModel.newNotifLiveData.observe(this, newNotifListObserver)
        viewModel.notifCountLiveData.observe(this, notifCountObserver)
        viewModel.chatCountLiveData.observe(this, chatCountObserver)
        viewModel.bindStatus.observe(this, bindStatusObserver)
        viewModel.accStatusLiveData.observe(this, accStatusObserver)
        // A null value makes the !! throw; false does nothing.
        viewModel.signOutLiveData.observe(this, Observer<Boolean> { if (it!!) signout() })

        // Same rule as onNewIntent: a "type" of 1 waits 500 ms, and any other value or a missing
        // extra waits 3000 ms.
        val time = if (intent.getIntExtra("type", 0) == 1) 500L else 3000L
        Timer().schedule(InitBindingsTask(this), time)
    }

    private val notifCountObserver = Observer<Response<Int>> {
        when (it?.status) {
            // A SUCCESS response is expected to carry data; null would throw.
            Status.SUCCESS -> navigator.setNotifBadge(it.data!!)
            else -> {}
        }
    }

    /**
     * The chat badge shows how many strings the list holds, with 0 for an empty list.
     */
    private val chatCountObserver = Observer<Response<List<String>>> {
        when(it?.status) {
            Status.SUCCESS -> {
                val size = it.data!!.size
                if (size == 0) navigator.setChatBadge(0)
                else navigator.setChatBadge(size)
            }
            else -> {}
        }
    }

    /**
     * Each SUCCESS appends every item without checking for duplicates. The list grows until
     * clearNewNotifList empties it.
     */
    private var newNotifList = arrayListOf<NotifItem>()
    private val newNotifListObserver = Observer<ResponseList<NotifItem>> {
        when(it?.status) {
            Status.SUCCESS -> {
                it.data?.forEach { notifItemModel ->
                    newNotifList.add(NotifItem(notifItemModel))
                }
            }
            else -> {}
        }
    }

    /**
     * On success, opens the SIS web view with a token-bearing URL and the flag true; on error,
     * opens the binding screen. Other statuses are ignored.
     */
    private val bindStatusObserver = Observer<Response<Boolean>> {
        when(it?.status) {
            Status.SUCCESS -> navigator.goTo(ScreenKeys.SIS_WEB_VIEW, preferences.getSISUrlWithToken(), true)
            Status.ERROR -> navigator.goTo(ScreenKeys.BIND_SIS_ACCOUNT)
            else -> {}
        }
    }

    private val accStatusObserver = AccStatusObserver(this)

    /**
     * Cancels all shown notifications, then leaves the role topic, both per-user topics and, for
     * user types 1 and 2, one topic per class. A type outside 1, 2, 4 and 5 keeps the "-all" role
     * topic.
     */
    private fun unsubscribe(){
        // Stays empty only when no user is stored, and in that case no topic is used.
        var topic = ""
        (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        val me = preferences.readUser()
        if (me != null) {
            topic = "nsp_pt6z-all"
            when(me.getUserType()){
                1 -> topic = "nsp_pt6z-student"
                2 -> topic = "nsp_pt6z-employee"
                4 -> topic = "nsp_pt6z-subadmin"
                5 -> topic = "nsp_pt6z-parent"
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            FirebaseMessaging.getInstance().unsubscribeFromTopic("nsp_pt6z-${me.getUid()}-${me.getUserType()}")
            // Same user topic as the line above, but with uid and type hashed through toMD5.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("nsp_pt6z-${me.getUid()?.toString()?.toMD5()}-${me.getUserType()?.toString()?.toMD5()}")

            // Class topics combine each class id with the user's label in lower case.
            if (me.getUserType() == 1){
                for (classInfo in me.getClasses() ?: emptyList()) FirebaseMessaging.getInstance().unsubscribeFromTopic("nsp_pt6z-class-${classInfo?.getClassId()}-${me.getLabel()?.toLowerCase()}")
            } else if (me.getUserType() == 2)
                for (classInfo in me.getClasses() ?: emptyList()) FirebaseMessaging.getInstance().unsubscribeFromTopic("nsp_pt6z-class-${classInfo?.getClassId()}-${me.getLabel()?.toLowerCase()}")
        }
    }

    /**
     * unsubscribe and disconnectMqtt read the stored user, so they must run before
     * preferences.clear.
     */
    internal fun signout() {
        unsubscribe()
        (application as AppDelegate).disconnectMqtt(user!!)
        // Drops socket data held statically on AppDelegate before the client is disconnected.
        AppDelegate.clearSocketData()
        (application as AppDelegate).client?.disconnect()

        // Empties each cached local table so the next login starts without this user's data.
        UserModel().deleteAll()
        FeedItemModel().deleteAll()
        ClassItemModel().deleteAll()
        CalendarItemModel().deleteAll()
        NotifItemModel().deleteAll()

        //delete chat
        ChatItem().deleteAll()
        ChatMembersModel().deleteAll()

        // Removes web cookies, so web content loaded later does not carry this session's cookies.
        clearCookies()
        // Erases stored user data; user and readUser return nothing useful after this.
        preferences.clear()
        (application as AppDelegate).removeActRef("HasLogin")
        startActivityFromTop(this, LoginActivity::class.java)
    }

    /**
     * Priority order: a visible post, comment or web-view fragment handles back itself. Then open
     * contextual bars are finished. Then the registered handler with the greatest key runs. Then
     * the navigator pops its stack, and only then does the activity close.
     */
    override fun onBackPressed() {
        val feedPost = getFragRef("FeedPostFragment")
        val feedComment = getFragRef("FeedCommentViewFragment")
        val webView = getFragRef("WebViewFragment")
        when {
            //fragment won't stack, handle their own back press
            feedPost != null && feedPost.isVisible -> (getFragRef("FeedPostFragment") as FeedPostFragment).onBackPress()
            feedComment != null && feedComment.isVisible -> (getFragRef("FeedCommentViewFragment") as FeedCommentViewFragment).onBackPress()
            webView != null && webView.isVisible -> (getFragRef("WebViewFragment") as WebViewFragment).onBackPress()

            //main activity overrides
            customCab != null || customCabView != null -> {
                customCab?.finish()
                customCabView?.finish()
                customCab = null
                customCabView = null
            }

            // Uses key order (see onBack), so registering a handler does not guarantee it runs
            // first.
            onBack.isNotEmpty() -> onBack.lastEntry().value.performBack()

            //fragment stack
            navigator.hasStack() -> navigator.back()
            else -> super.onBackPressed()
        }
    }

    @Suppress("DEPRECATION")
    private fun clearCookies() {
        // From API 21, cookies are removed asynchronously with a callback. Older systems use
        // CookieSyncManager: removal happens between startSync and stopSync, and sync then flushes
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(ClearCookiesCallback)
        } else {
            val cookieSyncManager = CookieSyncManager.createInstance(this)
            cookieSyncManager.startSync()

            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    /**
     * Missing extras default to 0, which matches no branch in checkNotif, so no screen opens.
     * Notification and chat counts are then fetched and observed.
     */
    internal fun intentHolder() {
        action = intent?.getIntExtra("actionCode", 0)
        notif_id = intent?.getLongExtra("notifId", 0)

        checkNotif(action?:0, notif_id?:0)

        viewModel.getNotifCount()
        viewModel.observeNotifCount()

        viewModel.getChatCount()
        viewModel.observeChatCount()
    }

    // maps notification action codes to the screen that shows them
    internal fun checkNotif(action: Int, notif: Long) {
        // Only the first matching branch navigates, and codes outside every listed range do
        // nothing.
        when {
            // Example: 131 falls here and opens notification content with the notification id; 45
            // matches no branch.
            action in 9..42 || action == 122 || action == 133 || action == 131 || action in 140..200
                    || action == 250 || action == 260 || action in 241..244 || action == 123 ->
                navigator.goTo(ScreenKeys.NOTIF_CONTENT, action, notif)
            // Calendar codes open the general calendar with 0L as the third argument.
            action in 50..54 ->
                navigator.goTo(ScreenKeys.CALENDAR, AddCalendarEventFragment.GENERAL, 0L)

            // Codes 61 and 62 open documents.
            action == 61 || action == 62 -> navigator.goTo(ScreenKeys.DOCUMENTS)
            // Class-related codes open the class screen through getToClass.
            action == 134 || action == 135 || action == 121 || action == 132 || action == 124 -> navigator.getToClass()

            action == 222 ->
                Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(getString(R.string.domain)) }.also { startActivity(it) }
        }
    }

    /**
     * The navigator places its fragments in this container.
     */
    override fun getContainerRes(): Int = fl_main_fragment_container.id

    override fun getBottomView(): BottomNavigationView = btmtl_main

    override fun hasClassList(): Boolean = viewModel.hasClassList()

    /**
     * Only user types 1 and 5 get SIS access.
     */
    override fun hasSIS(): Boolean {
        val type =  preferences.readUser()?.getUserType()
        return type == 1 || type == 5
    }

    /**
     * The ids 1 to 3 are the values matched in onClick.
     */
    override fun getList(): MutableList<NavigationItem> {
        return mutableListOf(
                    NavigationItem(1, drawable(R.drawable.side_nav_resetpass), "Change Password"),
                    NavigationItem(2, drawable(R.drawable.side_nav_calendar), "Calendar"),
                    NavigationItem(3, drawable(R.drawable.open_folder_24), "Documents"))
    }

    private fun drawable(res: Int): Drawable? = ContextCompat.getDrawable(this, res)

    /**
     * Closes the drawer before navigating, which also removes the "MainActivity" back handler
     * through onDrawerClosed.
     */
    override fun onClick(navigationItem: NavigationItem) {
        dwr_main.closeDrawer(GravityCompat.START)
        when(navigationItem.id){
            1 -> navigator.goTo(ScreenKeys.RESET_PASSWORD)
            2 -> navigator.goTo(ScreenKeys.CALENDAR, AddCalendarEventFragment.GENERAL, null)
            3 -> navigator.goTo(ScreenKeys.DOCUMENTS)
            4 -> {
                // User type 1 gets the student login URL, every other type the parent one.
                // Navigation is skipped while a WebViewFragment is registered.
                val url = if (preferences.userType == 1) getString(R.string.sis_login_student) else getString(R.string.sis_login_parent)
                log("Fragment ${getFragRef("WebViewFragment")}")
                if (getFragRef("WebViewFragment") == null) navigator.goTo(ScreenKeys.SIS_WEB_VIEW, url, false)
            }
        }
    }

    /**
     * An IllegalArgumentException thrown during dispatch is logged, and the event is reported as
     * not consumed instead of crashing the activity.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.dispatchTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            log("dispatch key event exception")
        }
        return false
    }

    /**
     * Re-adding an existing key replaces its handler.
     */
    fun addOnBack(key: String, onBack: MainNavigator.OnBack) {
        this.onBack[key] = onBack
    }

    fun removeOnBackStack(key: String) {
        onBack.remove(key)
    }

    /**
     * Number of registered back handlers, including the drawer's while it is open.
     */
    fun onBackStackSize() : Int = onBack.size

    fun addFragRef(key: String, fragment: Fragment) {
        this.fragRef[key] = fragment
    }

    /**
     * Returns null when nothing is registered under the key.
     */
    fun getFragRef(key: String) : Fragment? = fragRef[key]

    fun removeFragRef(key: String) {
        this.fragRef.remove(key)
    }

    val appBar: AppBarLayout get() = appbar_main

    fun getToolbar(): Toolbar = tlbar_main

    fun getTxtToolbar(): TextView = txt_tlbar_main

    fun notifTabSeen(ids: List<Long>) = viewModel.notifTabSeen(ids)

    fun markAllNotifAsRead() = viewModel.markAllNotifAsRead()

    fun getNotifCount() {
        viewModel.getNotifCount()
    }

    fun getChatCount() {
        viewModel.getChatCount()
    }

    /**
     * Returns the live list rather than a copy; clearNewNotifList empties this same object.
     */
    fun getNewNotifItems(): ArrayList<NotifItem> = newNotifList

    fun clearNewNotifList() {
        newNotifList.clear()
        // Setting value must happen on the main thread, because LiveData.setValue requires it.
        viewModel.newNotifLiveData.value = ResponseList.defaultList()
    }

    fun hideBindSISAccount() = gone(fl_bind)

    fun getStubCab(): FrameLayout = frame_stub

    /**
     * Publishes the reselected tab index through the view model for observers to react to.
     */
    override fun reselected(i: Int) {
        viewModel.reselectedIndexLiveData.value = i
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Frees Glide's in-memory image cache when the system reports low memory.
        Glide.get(applicationContext).clearMemory()
    }

    /**
     * Marks the user with status 0 only while MQTT is connected. Both receivers registered in
     * onCreate are unregistered before super.onDestroy.
     */
    override fun onDestroy() {
        if ((application as AppDelegate).mqttClient.isConnected){
            (application as AppDelegate).setUserStatus(preferences.readUser()!!, 0)
        }
        (application as AppDelegate).removeActRef("MainActivity")
        unregisterReceiver(connectivityReceiver)
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * Runs when the drawer's entry is chosen by onBackPressed; it closes the drawer and drops its
     * own entry.
     */
    override fun performBack() {
        dwr_main.closeDrawer(GravityCompat.START)
        removeOnBackStack("MainActivity")
    }
}
