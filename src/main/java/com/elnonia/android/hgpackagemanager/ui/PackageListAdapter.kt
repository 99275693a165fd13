/*
 * A RecyclerView adapter that shows one row per AppPackage, with its label, an icon and a
 * secondary line whose content depends on the current sort type. Callers push data through
 * setAppPackageList and setSortType. Neither method notifies the RecyclerView, so the caller must
 * trigger a notify call afterwards. Taps on a row or its menu button are forwarded to an optional
 * ItemClickedListener. The same sort type also drives the fast-scroll section names, so the bubble
 * matches what each row shows.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elnonia.android.hgpackagemanager.R
import com.elnonia.android.hgpackagemanager.domain.apppackage.AppPackage
import com.elnonia.android.hgpackagemanager.infrastructure.DateTimeUtil
import com.elnonia.android.hgpackagemanager.infrastructure.UnitUtil
import com.elnonia.android.hgpackagemanager.model.SortType
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.squareup.picasso.Picasso

/**
 * Application List Adapter
 */
class PackageListAdapter(private val context: Context) : RecyclerView.Adapter<PackageListAdapter.TaskViewHolder>(),
                                                         FastScrollRecyclerView.SectionedAdapter {

    /**
     * Optional; while it is null, the safe calls in onBindViewHolder make taps do nothing.
     */
    private var itemClickedListener: ItemClickedListener? = null

    /**
     * Read by both onBindViewHolder and getSectionName, so row text and fast-scroll labels always
     * follow the same sort.
     */
    private var sortType = SortType.DEFAULT

    /**
     * Inflater
     */
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Application List
     */
    private val appPackageList = mutableListOf<AppPackage>()

    /**
     * Picasso Instance
     */
    private val picasso: Picasso = Picasso.Builder(context)
            .addRequestHandler(AppIconRequestHandler(context))
            .build()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TaskViewHolder {
        val view = layoutInflater.inflate(R.layout.view_task_item, viewGroup, false)
        return TaskViewHolder(view)
    }

    /**
     * Click listeners are set again on every bind because holders are recycled. Each lambda
     * captures the package bound at this moment, not the holder's later contents.
     */
    override fun onBindViewHolder(viewHolder: TaskViewHolder, position: Int) {
        val appPackage = appPackageList[position]


        with(viewHolder) {
            rootView.setOnClickListener {
                itemClickedListener?.itemClicked(appPackage.packageName)
            }
            menuButtonView.setOnClickListener {
                itemClickedListener?.menuClicked(it, appPackage)
            }

            applicationLabelView.text = appPackage.applicationLabel
            // Picks the secondary text to match the sort key. For example, BySizeAsc shows apkSize
            // formatted by UnitUtil, and ByLabel shows the package name.
            when (sortType) {
                SortType.ByLabel,
                SortType.ByPackageNameAsc,
                SortType.ByPackageNameDesc -> {
                    optionalInfoView.text = appPackage.packageName
                }
                SortType.BySizeAsc,
                SortType.BySizeDesc -> {
                    optionalInfoView.text = UnitUtil.getUnitedInt(appPackage.apkSize)
                }
                SortType.ByFirstInstallTimeAsc,
                SortType.ByFirstInstallTimeDesc -> {
                    optionalInfoView.text = context.getString(R.string.format_first_install_time,
                                                              DateTimeUtil.createDateTimeString(appPackage.firstInstallTime))
                }
                SortType.ByLastUpdateTimeAsc,
                SortType.ByLastUpdateTimeDesc -> {
                    optionalInfoView.text = context.getString(R.string.format_last_update_time,
                                                              DateTimeUtil.createDateTimeString(appPackage.lastUpdateTime))
                }
            }

            // The custom appicon: scheme is served by the AppIconRequestHandler registered on this
            // Picasso instance. Loading into the same ImageView cancels any earlier request for
            // it, so recycled rows do not end up with another package's icon.
            picasso.load("appicon:${appPackage.packageName}")
                    .fit()
                    .centerInside()
                    .into(applicationIconView)
        }
    }

    override fun getItemCount(): Int = appPackageList.size

    /**
     * Stops this adapter's Picasso instance, its threads and its cache. Call it once the adapter
     * is no longer used.
     */
    fun shutdown() {
        picasso.shutdown()
    }

    /**
     * Returns the fast-scroll bubble text for a row, keyed the same way as the sort. Label and
     * package-name sorts need a non-empty string, since index 0 is read. For example, a label
     * starting with "m" yields "M".
     */
    override fun getSectionName(position: Int): String {
        val ap = appPackageList[position]
        return when (sortType) {
            SortType.ByLabel -> {
                ap.applicationLabel[0].toString().toUpperCase()
            }
            SortType.ByPackageNameAsc,
            SortType.ByPackageNameDesc -> {
                ap.packageName[0].toString().toUpperCase()
            }
            SortType.BySizeAsc,
            SortType.BySizeDesc -> {
                UnitUtil.getUnitedInt(ap.apkSize)
            }
            SortType.ByFirstInstallTimeAsc,
            SortType.ByFirstInstallTimeDesc -> {
                DateTimeUtil.createDateString(ap.firstInstallTime)
            }
            SortType.ByLastUpdateTimeAsc,
            SortType.ByLastUpdateTimeDesc -> {
                DateTimeUtil.createDateString(ap.lastUpdateTime)
            }
        }
    }

    /**
     * Set List of Application
     *
     * @param appPackageList List of AppPackage
     */
    fun setAppPackageList(appPackageList: List<AppPackage>) {
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // do not affect the rows. No notify call is made here.
        this.appPackageList.clear()
        this.appPackageList.addAll(appPackageList)
    }

    /**
     * Set OnItemClickListener
     *
     * @param listener ItemClickedListener
     */
    fun setItemClickedListener(listener: ItemClickedListener) {
        itemClickedListener = listener
    }

    /**
     * Set Sort Type
     *
     * @param sortType SortType
     */
    fun setSortType(sortType: SortType) {
        // Only stores the value; rows already on screen keep their old secondary text until the
        // caller notifies the adapter.
        this.sortType = sortType
    }

    /**
     * Looks up the row's child views once per holder, so binding does not repeat findViewById.
     */
    inner class TaskViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val optionalInfoView: TextView = rootView.findViewById(R.id.optional_info)

        val applicationLabelView: TextView = rootView.findViewById(R.id.application_label)

        val applicationIconView: ImageView = rootView.findViewById(R.id.application_icon)

        val menuButtonView: View = rootView.findViewById(R.id.task_item_menu_button)
    }

    /**
     * Item Click Event Listener
     */
    interface ItemClickedListener {
        /**
         * Called with only the package name of the tapped row.
         */
        fun itemClicked(packageName: String)
        /**
         * Receives the tapped menu button view and the full AppPackage of that row.
         */
        fun menuClicked(view: View, appPackage: AppPackage)
    }
}
