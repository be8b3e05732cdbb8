/*
 * Keeps MainActivity's container in two layers: a tab screen added without a back-stack entry, and
 * goTo screens added on top with one. Selecting a tab (onTabSelected, then showTab) pops the whole
 * stack and swaps the root fragment. goTo maps a ScreenKeys value and positional args to a
 * fragment, and open pushes it with the toolbar title as the entry name. back reads those names to
 * restore the title, falling back to TITLES[tab], so entries must stay named by title. The
 * Delegate supplies the container, the bottom bar and the class state.
 */
package com.oa.v2.school.presentation.main

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.oa.v2.school.R
import com.oa.v2.school.common.gone
import com.oa.v2.school.common.log
import com.oa.v2.school.domain.entity.AudienceItem
import com.oa.v2.school.domain.entity.CalendarItem
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.login.BindSISAccountFragment
import com.oa.v2.school.presentation.login.ChangePasswordFragment
import com.oa.v2.school.presentation.main.calendar.AddCalendarEventFragment
import com.oa.v2.school.presentation.main.calendar.CalendarFragment
import com.oa.v2.school.presentation.main.documents.DocumentAllFragment
import com.oa.v2.school.presentation.main.documents.DocumentFolderFragment
import com.oa.v2.school.presentation.main.classes.ClassListFragment
import com.oa.v2.school.presentation.main.classes.QuizFragment
import com.oa.v2.school.presentation.main.classes.SubmissionFragment
import com.oa.v2.school.presentation.main.classes.SubmittedFileFragment
import com.oa.v2.school.presentation.main.feed.AudiencePicker
import com.oa.v2.school.presentation.main.feed.FeedFragment
import com.oa.v2.school.presentation.main.feed.FeedPostFragment
import com.oa.v2.school.presentation.main.feed.FeedCommentViewFragment
import com.oa.v2.school.presentation.main.feed.PendingFeedFragment
import com.oa.v2.school.presentation.main.feed.CounterViewFragment
import com.oa.v2.school.presentation.main.messages.ChatGroupDetailsFragment
import com.oa.v2.school.presentation.main.messages.ChatListFragment
import com.oa.v2.school.presentation.main.messages.ChatMessagesFragment
import com.oa.v2.school.presentation.main.messages.ChatUsersFragment
import com.oa.v2.school.presentation.main.webview.WebViewFragment
import com.oa.v2.school.presentation.notif.NotifFragment
import com.oa.v2.school.presentation.notif.feed.NotifFeedFragment
import com.oa.v2.school.presentation.shared.photo_view.PhotoViewPagerFragment
import com.oa.v2.school.presentation.widget.BottomNavigationView

/**
 * MainActivity's screens: the bottom tabs (newsfeed, messages, classes, notifications), each
 * showing its screen, and the screens goTo opens over them, stacked until back.
 */
class MainNavigator(private val activity: MainActivity, private val delegate: Delegate) : TabLayout.OnTabSelectedListener {

    /**
     * Supplied by the host: the container id every transaction targets, the bottom bar, whether
     * the user has classes, and the handling of a repeated tap on a tab.
     */
    interface Delegate {
        fun getContainerRes(): Int
        fun getBottomView(): BottomNavigationView
        fun hasClassList(): Boolean
        fun reselected(i: Int)
    }

    interface OnBack {
        fun performBack()
    }

    /**
     * Read on each access, so it follows the activity's current fragment manager.
     */
    private val fragmentManager: FragmentManager
        get() = activity.supportFragmentManager

    /**
     * Passed to the newsfeed screen each time that tab is built.
     */
    private var tempFeedItem = ArrayList<FeedItem>()
    /**
     * Index of the shown tab. back uses it for the title once no goTo screen is left.
     */
    private var tab = TAB_FEED

    /**
     * tempFeedItem: the newsfeed posts the splash screen read from the store, shown until the
     * feed loads. A restored activity keeps the screens it had.
     */
    fun initialize(savedState: Bundle?, tempFeedItem: ArrayList<FeedItem>) {
        // Stored before showTab runs, because showTab builds the feed screen from it.
        this.tempFeedItem = tempFeedItem
        delegate.getBottomView().apply {
            // The same icon array is used for both the normal and the selected state.
            setIcons(ICONS)
            setSelectedIcon(ICONS)
            build()
        }
        // After a restore the fragment manager brings back the old fragments, so only a fresh
        // start adds the feed tab.
        if (savedState == null) showTab(TAB_FEED)
    }

    /**
     * args are the screen's own: SIS_WEB_VIEW takes the page's address first; FEED_COMMENT the feed
     * type, the post's id and its class; PHOTO_VIEW_PAGER the photos, the post's id and the index
     * to open at (the photo viewer hides the app bar until it closes); CHAT_MESSAGES the thread's id
     * (null for a new chat), its name, is_group and, for a new chat, the users picked;
     * CHAT_GROUP_DETAILS the thread's id, name and description.
     */
    fun goTo(key: ScreenKeys, vararg args: Any?) {
        // Args are positional and cast to what each screen needs. A missing index throws
        // ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException. getOrNull
        // marks the trailing args that may be left out.
        when (key) {
            ScreenKeys.BIND_SIS_ACCOUNT -> open(BindSISAccountFragment(), "Bind SIS Account")
            ScreenKeys.RESET_PASSWORD -> open(ChangePasswordFragment(), "Change Password")
            ScreenKeys.SIS_WEB_VIEW -> open(WebViewFragment.newInstance(args[0] as String), "SIS")
            // The title follows the fifth arg: without a FeedItem it is Create a Post, with one it
            // is Update a Post.
            ScreenKeys.FEED_POST -> open(FeedPostFragment.newInstance(args[0] as Int, args[1] as Int, args[2] as Int, args[3] as Long?,
                    args.getOrNull(4) as FeedItem?), if (args.getOrNull(4) == null) "Create a Post" else "Update a Post")
            // TAG_AUDIENCE does not go through open, so no back-stack entry is added and the title
            // is unchanged. Only the third and fourth args are read.
            @Suppress("UNCHECKED_CAST")
            ScreenKeys.TAG_AUDIENCE -> AudiencePicker(activity).show(args[2] as List<AudienceItem>?, args[3] as String?)
            ScreenKeys.FEED_COMMENT -> open(FeedCommentViewFragment.newInstance(args[0] as Int, args[1] as Long, args.getOrNull(2) as Parcelable?), "Comments")
            ScreenKeys.PHOTO_VIEW_PAGER -> {
                @Suppress("UNCHECKED_CAST")
                val photos = args[0] as List<String>
                // The app bar is hidden before the transaction. The fragment takes index, photos
                // and post id, an order different from goTo's args.
                activity.appBar.gone()
                open(PhotoViewPagerFragment.newInstance(args[2] as Int, photos, args[1] as String), "Photos")
            }
            ScreenKeys.CALENDAR -> open(CalendarFragment.newInstance(args[0] as Int, args.getOrNull(1) as Long?), "Calendar")
            // Create or Update depends on whether a CalendarItem comes first. The fifth arg is an
            // optional class.
            ScreenKeys.ADD_CALENDAR_EVENT -> open(AddCalendarEventFragment.newInstance(args[0] as CalendarItem?, args[1] as Int, args[2] as Int,
                    args[3] as Int, args.getOrNull(4) as ClassItem?), if (args[0] == null) "Create Schedule" else "Update Schedule")
            // Action codes 9 to 42 are about newsfeed posts, the others about class posts.
            ScreenKeys.NOTIF_CONTENT -> open(NotifFeedFragment.Builder().newInstance(0, 0,
                    if (args[0] as Int in 9..42) NotifFeedFragment.NEWSFEED else NotifFeedFragment.CLASSFEED, args[1] as Long).build(), "Notification")
            ScreenKeys.CHAT_USERS -> open(ChatUsersFragment(), "New Chat")
            // The thread's name becomes the title, or Chat when the name is null, as for a new
            // chat.
            @Suppress("UNCHECKED_CAST")
            ScreenKeys.CHAT_MESSAGES -> open(ChatMessagesFragment.newInstance(args[0] as String?, args[2] as Int?, args.getOrNull(3) as List<ListUsers>?),
                    args[1] as String? ?: "Chat")
            ScreenKeys.CHAT_GROUP_DETAILS -> open(ChatGroupDetailsFragment.newInstance(args[0] as String?, args[1] as String?, args[2] as String?), "Group Details")
            ScreenKeys.DOCUMENTS -> open(DocumentAllFragment.newInstance(), "Documents")
            // The folder name at index 4 is also the toolbar title.
            ScreenKeys.DOCUMENTS_FOLDER -> open(DocumentFolderFragment.newInstance(args[0] as Int, args[1] as Int, args[2] as Boolean,
                    args[3] as Int, args[4] as String, args[5] as Boolean), args[4] as String)
            // The class name becomes the title, or Class when there is none.
            ScreenKeys.CLASS_FEED -> open(FeedFragment.Builder().newInstance(FeedFragment.CLASSFEED, args[0] as ClassItem).build(), (args[0] as ClassItem).className ?: "Class")
            // Only the sixth arg is read. The earlier positions are ignored for this key.
            ScreenKeys.PENDING_FEED -> open(PendingFeedFragment.newInstance(args[5] as ClassItem?), "Pending Posts")
            // The title comes from index 2, which the fragment itself does not receive.
            ScreenKeys.COUNTER_VIEW -> open(CounterViewFragment.newInstance(args[0] as Int, args[1] as Long, args[3] as Int, args[4] as Long?), args[2] as String)
            // Null ids become 0.
            ScreenKeys.SUBMISSION -> open(SubmissionFragment.newInstance(args[0] as Int? ?: 0, args[1] as Int? ?: 0, args[2] as Long? ?: 0, args[3] as FeedItem), "Submission")
            // Only the third and fourth args are read.
            ScreenKeys.SUBMITTED_FILE -> open(SubmittedFileFragment.newInstance(args[2] as Long, args[3] as Long?), "Submitted Files")
            // The grade is the teacher's remarks, which the submission screen lists.
            ScreenKeys.GRADE_VIEW -> (args[0] as FeedItem).let { open(SubmissionFragment.newInstance(0, 0, it.classId ?: 0, it), "Grade") }
            // The title defaults to Activity.
            ScreenKeys.QUIZ -> open(QuizFragment.newInstance(args[0] as Long), args.getOrNull(1) as String? ?: "Activity")
            else -> log("No screen for $key")
        }
    }

    /**
     * The screen of each tab.
     */
    private fun tabScreen(position: Int): Fragment? = when (position) {
        // Built anew each time a tab is shown, so a tab screen does not keep its state across tab
        // switches.
        TAB_FEED -> FeedFragment.Builder().newInstance(FeedFragment.NEWSFEED, tempFeedItem = tempFeedItem).build()
        TAB_NOTIF -> NotifFragment()
        TAB_MESSAGES -> ChatListFragment.newInstance()
        TAB_CLASSES -> ClassListFragment()
        else -> null
    }

    /**
     * The order matters. The stack is popped first, so the fragment then found in the container is
     * the old tab root, which is removed. The new root is tagged tab plus the position, e.g. tab2
     * for classes.
     */
    private fun showTab(position: Int) {
        tab = position
        // A null name with INCLUSIVE pops every entry at once, which closes all screens opened by
        // goTo.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        setToolbarTitle(TITLES[position])
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentById(delegate.getContainerRes())?.let { transaction.remove(it) }
        tabScreen(position)?.let { transaction.add(delegate.getContainerRes(), it, "tab$position") }
        // commit runs asynchronously on the main thread, after this method returns.
        transaction.commit()
    }

    /**
     * The screen goes over the current one, which keeps its state; the toolbar shows its title.
     */
    private fun open(fragment: Fragment, title: String) {
        hideKeyboard()
        // add, not replace, leaves the screen below in place. The title doubles as the entry name
        // that back reads, and the class name is the tag.
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(delegate.getContainerRes(), fragment, fragment.javaClass.simpleName)
                .addToBackStack(title)
                .commit()
        setToolbarTitle(title)
    }

    /**
     * True while any goTo screen is open over the tab.
     */
    fun hasStack(): Boolean = fragmentManager.backStackEntryCount > 0

    /**
     * Closes the top screen; the toolbar gets back the title of the one below.
     */
    fun back() {
        val count = fragmentManager.backStackEntryCount
        if (count == 0) return
        hideKeyboard()
        // With three entries, closing the top shows entry 1's name. With one entry, the tab's own
        // title shows.
        setToolbarTitle(if (count > 1) fragmentManager.getBackStackEntryAt(count - 2).name ?: "" else TITLES[tab])
        // The title is set before the asynchronous pop runs.
        fragmentManager.popBackStack()
    }

    /**
     * For a screen that is done (saved, or failed to load): it closes without asking anything.
     */
    fun forceBack() = back()

    /**
     * Goes through the bottom bar rather than calling showTab directly.
     */
    fun redirectOnFeed() = delegate.getBottomView().select(TAB_FEED)

    /**
     * A notification about a class opens the classes tab, for users who have classes.
     */
    fun getToClass() {
        // Nothing happens when the user has no classes.
        if (delegate.hasClassList()) delegate.getBottomView().select(TAB_CLASSES)
    }

    fun setNotifBadge(count: Int) = delegate.getBottomView().setBagde(TAB_NOTIF, count)

    fun setChatBadge(count: Int) = delegate.getBottomView().setChatCount(count)

    fun setToolbarTitle(title: String) {
        activity.getTxtToolbar().text = title
    }

    fun hideKeyboard() {
        // Falls back to the decor view when nothing has focus, so there is still a window to take
        // the token from.
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager().hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard() {
        // Does nothing when no view has focus.
        activity.currentFocus?.let { inputMethodManager().showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
    }

    private fun inputMethodManager() = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    /**
     * A repeated tap on the shown tab goes to the delegate instead of rebuilding the screen.
     */
    override fun onTabReselected(tab: TabLayout.Tab) = delegate.reselected(tab.position)

    companion object {
        // The tab indices also index TITLES and ICONS, so the arrays must keep this order: 0
        // Newsfeed, 1 Messages, 2 Classes, 3 Notifications.
        const val TAB_FEED = 0
        const val TAB_MESSAGES = 1
        const val TAB_CLASSES = 2
        const val TAB_NOTIF = 3
        private val TITLES = arrayOf("Newsfeed", "Messages", "Classes", "Notifications")
        private val ICONS = arrayOf(R.drawable.ic_tab_feed, R.drawable.ic_tab_messages, R.drawable.ic_tab_classes, R.drawable.ic_tab_notif)
    }
}
