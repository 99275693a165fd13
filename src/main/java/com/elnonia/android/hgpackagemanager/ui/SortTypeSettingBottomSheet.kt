/*
 * Shows a bottom sheet of sort options and reports the option the user taps back to the fragment
 * that opened it. newInstance stores the current sort type's code in the arguments and registers
 * the caller as the target fragment. onCreateDialog reads both back, inflates the option views,
 * checks the current option and attaches click listeners. A tap maps the tapped view back to its
 * SortType, passes it to the target fragment if that fragment implements the listener interface,
 * and closes the sheet.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.elnonia.android.hgpackagemanager.R
import com.elnonia.android.hgpackagemanager.model.SortType

class SortTypeSettingBottomSheet : BottomSheetDialogFragment() {

    companion object {

        const val KEY_SELECTED_SORT_TYPE: String = "selected_sort_type"

        /**
         * Stores the sort type as its string code so it fits in the arguments Bundle;
         * onCreateDialog turns it back into a SortType with SortType.resolve. The request code 0
         * is not read anywhere here.
         */
        fun newInstance(fragment: Fragment, selectedSortType: SortType): SortTypeSettingBottomSheet {
            val arguments = Bundle()
            arguments.putString(KEY_SELECTED_SORT_TYPE, selectedSortType.code)

            val instance = SortTypeSettingBottomSheet()
            instance.arguments = arguments
            instance.setTargetFragment(fragment, 0)
            return instance
        }
    }

    /**
     * Implemented by the target fragment to receive the chosen sort type; the sheet reaches it
     * only through targetFragment.
     */
    interface SortTypeSettingBottomSheetListener {
        fun onSortTypeSelected(sortType: SortType)
    }

    /**
     * Option views, assigned in onCreateDialog; the click listener tells which option was tapped
     * by comparing the clicked view against these fields.
     */
    private var byName: BottomSheetItemView? = null
    private var byPackageNameAsc: BottomSheetItemView? = null
    private var byPackageNameDesc: BottomSheetItemView? = null
    private var bySizeAsc: BottomSheetItemView? = null
    private var bySizeDesc: BottomSheetItemView? = null
    private var byFirstInstallTimeAsc: BottomSheetItemView? = null
    private var byFirstInstallTimeDesc: BottomSheetItemView? = null
    private var byLastUpdateTimeAsc: BottomSheetItemView? = null
    private var byLastUpdateTimeDesc: BottomSheetItemView? = null

    /**
     * Null when there is no target fragment or it does not implement the interface; taps then only
     * dismiss the sheet.
     */
    private var sortTypeSettingBottomSheetListener: SortTypeSettingBottomSheetListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.bottom_sheet_sort_setting, null)

        // A missing argument, or a code that resolve does not recognise, yields null, so the sheet
        // falls back to SortType.DEFAULT and still checks one option.
        val selectedSortType =
            SortType.resolve(arguments?.getString(KEY_SELECTED_SORT_TYPE)) ?: SortType.DEFAULT

        // Checked once, when the dialog is created, so the target fragment must already implement
        // the interface for selections to be delivered.
        sortTypeSettingBottomSheetListener =
            if (targetFragment is SortTypeSettingBottomSheetListener) {
                targetFragment as SortTypeSettingBottomSheetListener
            } else {
                null
            }

        byName = view.findViewById(R.id.bottom_sheet_sort_item_by_name)
        byPackageNameAsc = view.findViewById(R.id.bottom_sheet_sort_item_by_package_name_asc)
        byPackageNameDesc = view.findViewById(R.id.bottom_sheet_sort_item_by_package_name_desc)
        bySizeAsc = view.findViewById(R.id.bottom_sheet_sort_item_by_size_asc)
        bySizeDesc = view.findViewById(R.id.bottom_sheet_sort_item_by_size_desc)
        byFirstInstallTimeAsc =
            view.findViewById(R.id.bottom_sheet_sort_item_by_first_install_time_asc)
        byFirstInstallTimeDesc =
            view.findViewById(R.id.bottom_sheet_sort_item_by_first_install_time_desc)
        byLastUpdateTimeAsc =
            view.findViewById(R.id.bottom_sheet_sort_item_by_last_update_time_asc)
        byLastUpdateTimeDesc =
            view.findViewById(R.id.bottom_sheet_sort_item_by_last_update_time_desc)

        // Checks only the current option; the others keep whatever checked state the layout gives
        // them.
        when (selectedSortType) {
            SortType.ByLabel -> byName?.setChecked(true)
            SortType.ByPackageNameAsc -> byPackageNameAsc?.setChecked(true)
            SortType.ByPackageNameDesc -> byPackageNameDesc?.setChecked(true)
            SortType.BySizeAsc -> bySizeAsc?.setChecked(true)
            SortType.BySizeDesc -> bySizeDesc?.setChecked(true)
            SortType.ByFirstInstallTimeAsc -> byFirstInstallTimeAsc?.setChecked(true)
            SortType.ByFirstInstallTimeDesc -> byFirstInstallTimeDesc?.setChecked(true)
            SortType.ByLastUpdateTimeAsc -> byLastUpdateTimeAsc?.setChecked(true)
            SortType.ByLastUpdateTimeDesc -> byLastUpdateTimeDesc?.setChecked(true)
        }

        // Each call builds a separate listener object, but all of them resolve the tapped option
        // the same way.
        byName?.setOnClickListener(getClickListener())
        byPackageNameAsc?.setOnClickListener(getClickListener())
        byPackageNameDesc?.setOnClickListener(getClickListener())
        bySizeAsc?.setOnClickListener(getClickListener())
        bySizeDesc?.setOnClickListener(getClickListener())
        byFirstInstallTimeAsc?.setOnClickListener(getClickListener())
        byFirstInstallTimeDesc?.setOnClickListener(getClickListener())
        byLastUpdateTimeAsc?.setOnClickListener(getClickListener())
        byLastUpdateTimeDesc?.setOnClickListener(getClickListener())

        // The view becomes the dialog's content only after all fields and listeners are in place.
        dialog.setContentView(view)

        return dialog
    }

    /**
     * Returns a listener that turns a tapped view into its SortType by matching it against the
     * option fields; for example, a tap on bySizeDesc yields SortType.BySizeDesc.
     */
    private fun getClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View?) {
                val sortType = when (v) {
                    byName -> SortType.ByLabel
                    byPackageNameAsc -> SortType.ByPackageNameAsc
                    byPackageNameDesc -> SortType.ByPackageNameDesc
                    bySizeAsc -> SortType.BySizeAsc
                    bySizeDesc -> SortType.BySizeDesc
                    byFirstInstallTimeAsc -> SortType.ByFirstInstallTimeAsc
                    byFirstInstallTimeDesc -> SortType.ByFirstInstallTimeDesc
                    byLastUpdateTimeAsc -> SortType.ByLastUpdateTimeAsc
                    byLastUpdateTimeDesc -> SortType.ByLastUpdateTimeDesc
                    else -> null
                }
                // A view that matches no field gives null, so nothing is reported.
                if (sortType != null) {
                    sortTypeSettingBottomSheetListener?.onSortTypeSelected(sortType)
                }
                // Dismisses on every tap, whether or not a sort type was reported.
                dismiss()
            }
        }
    }
}
