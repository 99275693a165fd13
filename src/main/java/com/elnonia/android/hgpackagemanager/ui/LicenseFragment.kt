/*
 * Shows the open-source license screen as a fragment. When attached to a context that implements
 * FragmentEventListener, it asks that host to show the hamburger indicator on each resume and to
 * open the drawer when home is pressed; otherwise those calls are skipped. Each resume also sets
 * the activity title and reports a screen view to the application's analytics tracker, which
 * onCreate fetches.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.elnonia.android.hgpackagemanager.R
import com.elnonia.android.hgpackagemanager.app.MainApplication
import com.elnonia.android.hgpackagemanager.app.analytics.ScreenMapping

class LicenseFragment : Fragment() {

    companion object {
        fun newInstance(): LicenseFragment {
            return LicenseFragment()
        }
    }

    private var fragmentEventListener: FragmentEventListener? = null
    private var tracker: Tracker? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is FragmentEventListener) {
            fragmentEventListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = activity!!.application as MainApplication
        tracker = application.defaultTracker

        // Without this call, onOptionsItemSelected would not receive the home button.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_license, null, false)
    }

    override fun onResume() {
        super.onResume()

        updateTitle()
        fragmentEventListener?.onDrawerIndicatorChanged(true)

        // tracker is set in onCreate, which always precedes onResume, so the !! holds.
        tracker!!.setScreenName(ScreenMapping.LICENSE)
        tracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home opens the drawer instead of going back, matching the hamburger indicator
                // set in onResume.
                fragmentEventListener?.onDrawerOpenButtonPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateTitle() {
        activity!!.apply {
            title = getString(R.string.open_source_license)
        }
    }

}
