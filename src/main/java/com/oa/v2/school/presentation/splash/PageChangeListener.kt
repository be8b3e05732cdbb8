package com.oa.v2.school.presentation.splash

import androidx.viewpager.widget.ViewPager

/**
 * Keeps SplashActivity.isGetStarted true while the walkthrough's last page shows.
 */
class PageChangeListener(private val activity: SplashActivity) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        activity.isGetStarted = position == activity.walkDataList.size - 1
    }
}
