/*
 * Drives fragment navigation for one registered activity through a shared singleton. The activity
 * must register before navigating and unregister when it goes away; while no activity is
 * registered, the navigation calls do nothing. Top-level screens replace the main container after
 * the back stack is cleared, detail screens stack on top so back returns to the previous screen,
 * and the about screen is shown as a dialog.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

import android.os.Build
import android.transition.Slide
import android.transition.TransitionSet

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.elnonia.android.hgpackagemanager.R
import com.elnonia.android.hgpackagemanager.ui.LicenseFragment
import com.elnonia.android.hgpackagemanager.ui.PackageInfoFragment
import com.elnonia.android.hgpackagemanager.ui.PackageListFragment
import com.elnonia.android.hgpackagemanager.ui.VersionInfoFragment

class TransactionController private constructor() {
    /**
     * Nullable so the controller holds no activity after unregistering; each navigation method
     * checks it with let.
     */
    private var fragmentActivity: AppCompatActivity? = null

    fun registerFragmentActivity(activity: AppCompatActivity) {
        fragmentActivity = activity
    }

    fun unregisterFragmentActivity() {
        fragmentActivity = null
    }

    fun transactToPackageList(code: Int) {
        fragmentActivity?.let {
            val fragment = PackageListFragment.newInstance(code)
            // Popping everything up to and including the first entry leaves this list as the root,
            // so no earlier screen stays reachable through back.
            it.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            it.supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
        }
    }

    fun transactToOssFragment() {
        fragmentActivity?.let {
            val fragment = LicenseFragment.newInstance()
            it.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            it.supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
        }
    }

    fun transactToPackageInfoFragment(packageName: String) {
        fragmentActivity?.let {
            val fragment = PackageInfoFragment.newInstance(packageName)
            // Adding to the back stack lets back or backToPreviousFragment restore the previous
            // screen, playing the pop animations in the reverse direction.
            it.supportFragmentManager.beginTransaction().setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left, R.anim.pop_enter_from_left, R.anim.pop_exit_to_right
            ).replace(R.id.main_container, fragment).addToBackStack(null).commit()
        }
    }

    fun transactToAboutThisAppFragment() {
        fragmentActivity?.let {
            val fragment = VersionInfoFragment.newInstance()
            // The tag lets the fragment manager find this dialog later.
            fragment.show(it.supportFragmentManager, "versionInfo")
        }
    }

    fun backToPreviousFragment() {
        fragmentActivity?.let {
            it.supportFragmentManager.popBackStack()
        }
    }

    fun setTitle(title: String) {
        fragmentActivity!!.supportActionBar!!.setTitle(title)
    }

    private fun setTransitionSetSafely(fragment: Fragment, transitionSet: TransitionSet?) {
        transitionSet ?: return
        fragment.enterTransition = transitionSet
        fragment.sharedElementEnterTransition = transitionSet
    }

    private fun createTransitionSetSafely(): TransitionSet? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null
        return TransitionSet().apply {
            addTransition(Slide())
        }
    }

    companion object {
        /**
         * Created eagerly when the companion loads; all callers share this instance and its
         * registered activity.
         */
        private val instance = TransactionController()

        fun getInstance() = instance
    }
}
