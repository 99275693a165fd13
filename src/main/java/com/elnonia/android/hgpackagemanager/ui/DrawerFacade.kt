/*
 * Wraps an ActionBarDrawerToggle for an activity and forwards drawer open and close events to an
 * optional Listener. The host activity relays its post-create, configuration-change and
 * options-item callbacks here. onCreate must run first because it creates the toggle: every other
 * method except setListener dereferences it with !! and throws if called earlier.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.content.res.Configuration
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.elnonia.android.hgpackagemanager.R

class DrawerFacade(private val mActivity: AppCompatActivity) {

    private var mActionBarDrawerToggle: ActionBarDrawerToggle? = null
    private var mListener: Listener? = null

    fun onCreate(drawerLayout: DrawerLayout) {
        mActionBarDrawerToggle = object : ActionBarDrawerToggle(
                mActivity,
                drawerLayout,
                R.string.drawer_opened,
                R.string.drawer_closed
        ) {
            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                mListener?.closed()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                mListener?.opened()
            }
        }.also {
            drawerLayout.addDrawerListener(it)
        }
    }

    fun onPostCreate() {
        mActionBarDrawerToggle!!.syncState()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        mActionBarDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    fun onOptionsItemSelected(item: MenuItem): Boolean {
        return mActionBarDrawerToggle!!.onOptionsItemSelected(item)
    }

    fun setListener(listener: Listener) {
        mListener = listener
    }

    fun syncState() {
        mActionBarDrawerToggle!!.syncState()
    }

    /**
     * True shows the hamburger icon, and false lets the action bar's up indicator show; syncState
     * then redraws it.
     */
    fun setDrawerIndicator(isHamburger: Boolean) {
        mActionBarDrawerToggle!!.isDrawerIndicatorEnabled = isHamburger
        mActionBarDrawerToggle!!.syncState()
    }

    interface Listener {
        fun closed()
        fun opened()
    }
}
