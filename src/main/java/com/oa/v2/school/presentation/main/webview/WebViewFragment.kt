/*
 * Loads the URL given in its arguments in a WebView with JavaScript on. It registers itself with
 * the activity under "WebViewFragment" from onViewCreated until onDestroyView. onBackPress walks
 * back through the page's history before leaving the screen.
 */
package com.oa.v2.school.presentation.main.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import com.oa.v2.school.R
import com.oa.v2.school.presentation.common.BaseFragment
import kotlinx.android.synthetic.main.fragment_web_view.*

/**
 * A web page in the app (the SIS). Back goes back in the page's history first.
 */
class WebViewFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_web_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.addFragRef("WebViewFragment", this)
        web_view.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links opening in this view instead of in another app.
        web_view.webViewClient = WebViewClient()
        web_view.loadUrl(arguments?.getString(URL) ?: "")
    }

    fun onBackPress() {
        // Once the page has no history left, the navigator goes back a screen.
        if (web_view.canGoBack()) web_view.goBack() else mainActivity?.navigator?.back()
    }

    override fun onDestroyView() {
        // Removes the same key that onViewCreated added.
        mainActivity?.removeFragRef("WebViewFragment")
        super.onDestroyView()
    }

    companion object {
        private const val URL = "url"

        fun newInstance(url: String) = WebViewFragment().apply { arguments = Bundle().apply { putString(URL, url) } }
    }
}
