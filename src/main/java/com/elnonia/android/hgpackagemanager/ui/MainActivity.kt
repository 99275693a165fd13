/*
 * Hosts the app's single screen: a toolbar, a navigation drawer and a bottom banner ad, with
 * fragment switching handed to TransactionController. onCreate registers the activity with the
 * controller, builds the layout, wires drawer menu items to controller transactions and gives
 * drawer toggling to DrawerFacade. onPostCreate and onConfigurationChanged forward to
 * DrawerFacade. Fragments call back through FragmentEventListener to open the drawer, go back or
 * switch the drawer indicator.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.analytics.Tracker
import com.google.android.material.navigation.NavigationView
import com.elnonia.android.hgpackagemanager.R
import com.elnonia.android.hgpackagemanager.app.MainApplication
import com.elnonia.android.hgpackagemanager.infrastructure.TransactionController

class MainActivity : AppCompatActivity(), FragmentEventListener {

    private var tracker : Tracker? = null

    private var adView: AdView? = null

    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    private var drawerFacade: DrawerFacade? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast assumes the running Application is a MainApplication.
        tracker = (application as MainApplication).defaultTracker

        // Registered first so the controller already has this activity when the initial package
        // list transaction runs at the end of onCreate; the matching unregister is in onDestroy.
        TransactionController.getInstance().registerFragmentActivity(this)

        setContentView(R.layout.activity_main)

        // Must come after setContentView because prepareAdView looks up ad_container in the
        // inflated layout.
        adView = prepareAdView()

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        // Enables the toolbar's home button; its taps reach onOptionsItemSelected, which can pass
        // them on to DrawerFacade.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigation_view)
        // Each drawer item switches the content through the controller, then closes the drawer and
        // resyncs the indicator. drawerFacade is assigned only further down, but this lambda runs
        // only on a later user tap, so it is set by then.
        navigationView!!.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.menu_all_applications -> {
                    TransactionController.getInstance().transactToPackageList(PackageListFragment.VALUE_ALL_APP)
                    drawerLayout!!.closeDrawers()
                    drawerFacade!!.syncState()
                }
                R.id.menu_open_source_lincense -> {
                    TransactionController.getInstance().transactToOssFragment()
                    drawerLayout!!.closeDrawers()
                    drawerFacade!!.syncState()
                }
                R.id.menu_version_info -> {
                    TransactionController.getInstance().transactToAboutThisAppFragment()
                    drawerLayout!!.closeDrawers()
                    drawerFacade!!.syncState()
                }
            }
            // Returning false tells NavigationView not to show the tapped item as selected.
            false
        }

        drawerFacade = DrawerFacade(this)
        // Both opening and closing the drawer rebuild the options menu, so the menu can follow the
        // drawer state.
        drawerFacade!!.let { facade ->
            facade.setListener(object : DrawerFacade.Listener {
                override fun opened() {
                    invalidateOptionsMenu()
                }

                override fun closed() {
                    invalidateOptionsMenu()
                }
            })
            facade.onCreate(drawerLayout!!)
        }

        loadAd(adView!!)

        // Runs only on first creation, so the initial list is pushed once and not again after the
        // activity is recreated.
        if (savedInstanceState == null) {
            TransactionController.getInstance().transactToPackageList(PackageListFragment.VALUE_ALL_APP)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerFacade!!.onPostCreate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerFacade!!.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base class handles the item first; DrawerFacade is asked only if the base class
        // declines it.
        return if (super.onOptionsItemSelected(item) || drawerFacade?.onOptionsItemSelected(item)!!) {
            true
        } else false
    }

    override fun onResume() {
        super.onResume()
        adView!!.resume()
    }

    override fun onPause() {
        // The ad is paused before super.onPause and destroyed before super.onDestroy, the reverse
        // of onResume, where it resumes after super.
        adView!!.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView!!.destroy()
        super.onDestroy()
        // Unregistered last, after the ad view is released, pairing with the registration at the
        // start of onCreate.
        TransactionController.getInstance().unregisterFragmentActivity()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the default back
        // behaviour run.
        if (drawerLayout?.isDrawerOpen(Gravity.START)!!) {
            drawerLayout!!.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDrawerOpenButtonPressed() {
        drawerLayout!!.openDrawer(Gravity.START)
    }

    override fun onBackNavigationButtonPressed() {
        TransactionController.getInstance().backToPreviousFragment()
    }

    override fun onDrawerIndicatorChanged(isHamburger: Boolean) {
        drawerFacade!!.setDrawerIndicator(isHamburger)
    }

    /**
     * Builds a banner ad view with the unit id from resources and attaches it to ad_container;
     * loading happens separately in loadAd.
     */
    private fun prepareAdView(): AdView {
        return AdView(this).apply {
            adUnitId = getString(R.string.bottom_ad_unit_id)
            adSize = AdSize.BANNER
            this@MainActivity.findViewById<LinearLayout>(R.id.ad_container).addView(this)
        }
    }

    private fun loadAd(adView: AdView) {
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

}
