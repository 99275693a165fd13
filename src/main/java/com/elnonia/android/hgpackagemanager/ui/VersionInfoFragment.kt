/*
 * Shows a dialog with the app's own version name, read from the package manager using this app's
 * package name.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.elnonia.android.hgpackagemanager.R

class VersionInfoFragment : DialogFragment() {

    companion object {
        fun newInstance(): VersionInfoFragment {
            return VersionInfoFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The hosting activity supplies the inflater, the package manager and the package name; if
        // there is no activity, this throws NullPointerException.
        val inflater = activity?.layoutInflater ?: throw NullPointerException()
        val view = inflater.inflate(R.layout.fragment_version_info, null)
        val builder = AlertDialog.Builder(activity)
        val textView = view.findViewById<TextView>(R.id.appversion_textview)
        try {
            val packageManager = activity?.packageManager ?: throw NullPointerException()
            val packageInfo = packageManager.getPackageInfo(
                activity?.packageName ?: throw NullPointerException(),
                0
            )
            // When versionName is null, the text view is left unchanged.
            packageInfo.versionName?.let {
                textView.text = "Version $it"
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        builder.setView(view)
        return builder.create()
    }
}
