/*
 * Shows an update prompt whose button opens the store listing for this app's own package.
 */
package com.oa.v2.school.presentation.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.oa.v2.school.R
import kotlinx.android.synthetic.main.fragment_force_update.*

/**
 * Shown over the splash when the version check asks for a newer app; "Update" opens its store
 * page.
 */
class ForceUpdateFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_force_update, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_force_update.setOnClickListener {
            // The package name comes from the context when tapped, so the link follows the package
            // the app is built with.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${requireContext().packageName}")))
        }
    }
}
