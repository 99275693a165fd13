/*
 * Shows the details of one installed package, named by the package name that newInstance stores in
 * the fragment arguments. onCreate reads that name and fetches the PackageInfo once. onCreateView
 * then builds a header (label, version, icon) and a RecyclerView list of label/content rows from
 * that PackageInfo. Each row's popup menu can share its text, and the options menu can hand the
 * package name to manage, uninstall, store and store-link-share intents. The packageInfo and
 * packageManager fields are set only in onCreate, and every later step reads them; a null
 * packageInfo leaves the screen empty and the menu actions doing nothing.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo.*
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.elnonia.android.hgpackagemanager.R
import com.elnonia.android.hgpackagemanager.app.MainApplication
import com.elnonia.android.hgpackagemanager.app.analytics.ScreenMapping
import com.elnonia.android.hgpackagemanager.infrastructure.ApplicationInfoUtil
import com.elnonia.android.hgpackagemanager.infrastructure.DateTimeUtil
import com.elnonia.android.hgpackagemanager.infrastructure.IntentUtil
import com.elnonia.android.hgpackagemanager.infrastructure.PlayStoreUtil
import com.elnonia.android.hgpackagemanager.infrastructure.UnitUtil
import com.elnonia.android.hgpackagemanager.ui.PackageInfoListAdapter.PackageInfoItem

class PackageInfoFragment : Fragment() {

    /**
     * Set in onCreate only when the argument holds a package name; the `!!` uses further down
     * assume packageInfo is non-null only if this was set.
     */
    private var packageManager: PackageManager? = null
    /**
     * Stays null unless the host Context implements FragmentEventListener (see onAttach), so every
     * call on it is null-safe.
     */
    private var fragmentEventListener: FragmentEventListener? = null
    private var tracker: Tracker? = null

    /**
     * Null when the package name argument is missing or the lookup throws NameNotFoundException;
     * onCreateView and each options action check for this.
     */
    private var packageInfo: PackageInfo? = null

    companion object {
        private val KEY_PACKAGE_NAME = "package_name"
        /**
         * Passing the name through the arguments Bundle rather than a constructor lets the
         * platform rebuild the fragment with the same package after it is recreated.
         */
        fun newInstance(packageName: String): PackageInfoFragment {
            val args = Bundle()
            args.putString(KEY_PACKAGE_NAME, packageName)
            val fragment = PackageInfoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the hosting activity's application to be a MainApplication, or the cast throws;
        // onResume relies on this tracker being set.
        tracker = (activity!!.application as MainApplication).defaultTracker
        // Without this call onCreateOptionsMenu is never invoked, so the manage, uninstall and
        // store actions would not appear.
        setHasOptionsMenu(true)
        // Throws if the fragment was created without arguments, which is why newInstance should be
        // used to build it.
        val packageName = arguments!!.getString(KEY_PACKAGE_NAME)
        if (packageName != null) {
            packageManager = activity!!.packageManager
            packageInfo = getPackageInfo(packageManager!!, packageName)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated with no parent, so the layout's root layout params are not resolved against the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_package_info, null)
        rootView.setBackgroundColor(Color.WHITE)

        val headerContainer = rootView.findViewById<ViewGroup>(R.id.header_container)

        // The local copy makes packageInfo non-null for the rest of the method; when it is null,
        // the bare layout comes back with an empty header and a list that has no adapter.
        val packageInfo = this.packageInfo ?: return rootView

        // loadLabel falls back to the package name when no label is set, so the `!!` on the
        // converted label should not throw in practice.
        val applicationLabel = safetyToString(packageInfo.applicationInfo.loadLabel(packageManager!!))!!
        val applicationIcon = packageInfo.applicationInfo.loadIcon(packageManager)
        val version = packageInfo.versionName
        val summaryView = createPackageSummaryView(inflater, applicationLabel, version, applicationIcon)
        headerContainer.addView(summaryView)

        val adapter = PackageInfoListAdapter(activity!!)
        adapter.setPackageInfoItemList(createPackageInfoItemList(packageInfo))
        // One listener serves all rows; the clicked row's anchor view and item are passed in, so
        // each popup shares that row's own label and content.
        adapter.setItemClickedListener(object : PackageInfoListAdapter.ItemClickedListener {
            override fun menuClicked(view: View, packageInfoItem: PackageInfoItem) {
                val popupMenu = PopupMenu(context!!, view)
                val menuInflater = popupMenu.menuInflater
                menuInflater.inflate(R.menu.menu_package_property_item, popupMenu.menu)
                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                        // Only the share action is handled and returns true; any other popup item
                        // id returns false and is left unconsumed.
                        return when (menuItem!!.itemId) {
                            R.id.action_share -> {
                                val shareBuilder = ShareCompat.IntentBuilder.from(activity as Activity)
                                shareBuilder.setChooserTitle(R.string.share)
                                shareBuilder.setSubject(packageInfoItem.label)
                                shareBuilder.setText(packageInfoItem.content)
                                shareBuilder.setType("text/plain")
                                shareBuilder.startChooser()

                                true
                            }
                            else -> false
                        }
                    }
                })
                popupMenu.show()
            }
        })
        prepareRecyclerView(rootView, adapter)
        // Called after the adapter is attached so the list items set above are laid out.
        adapter.notifyDataSetChanged()

        return rootView
    }

    override fun onResume() {
        super.onResume()

        updateTitle()
        // false is passed to the host on every resume, so this detail screen tells the drawer
        // indicator to go off.
        fragmentEventListener?.onDrawerIndicatorChanged(false)

        // The screen name is set on the shared tracker before the screen-view hit is built, so
        // that hit is attributed to the package info screen.
        tracker!!.setScreenName(ScreenMapping.PACKAGE_INFO)
        tracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_package, menu)
        // The menu items are inflated first, and the super call then lets the base class add its
        // own.
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each package action returns true even when packageInfo is null, so the click is consumed
        // with no intent started.
        return when (item.itemId) {
            android.R.id.home -> {
                fragmentEventListener?.onBackNavigationButtonPressed()
                true
            }
            R.id.action_manage -> {
                val packageInfo = this.packageInfo
                if (packageInfo != null) {
                    startActivity(IntentUtil.createAppManageIntent(packageInfo.packageName))
                }
                true
            }
            R.id.action_uninstall -> {
                val packageInfo = this.packageInfo
                if (packageInfo != null) {
                    startActivity(IntentUtil.createUninstallIntent(packageInfo.packageName))
                }
                true
            }
            R.id.action_open_store -> {
                val packageInfo = this.packageInfo
                if (packageInfo != null) {
                    startActivity(PlayStoreUtil.createMarketIntent(packageInfo.packageName))
                }
                true
            }
            R.id.action_share_play_store_link -> {
                val packageInfo = this.packageInfo
                if (packageInfo != null) {
                    val shareBuilder = ShareCompat.IntentBuilder.from(activity as Activity)
                    shareBuilder.setChooserTitle(R.string.share_play_store_link)
                    // Re-loads the label here instead of keeping it from onCreateView, so this
                    // path depends only on the two fields set in onCreate.
                    val applicationLabel = packageInfo.applicationInfo.loadLabel(packageManager!!)
                    shareBuilder.setSubject(safetyToString(applicationLabel))
                    val marketWebUri = PlayStoreUtil.createMarketWebUri(packageInfo.packageName)
                    shareBuilder.setText(marketWebUri.toString())
                    shareBuilder.setType("text/plain")
                    shareBuilder.startChooser()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateTitle() {
        // A failed lookup in onCreate leaves the title empty, like the rest of the screen.
        activity!!.setTitle(packageInfo?.packageName)
    }

    /**
     * The output keeps the order of the checkFlag calls below, not bit order: a flags value with
     * SYSTEM and HAS_CODE set gives ["HAS_CODE", "SYSTEM"]. Bits that none of these checks covers
     * are dropped silently, and a value of zero gives an empty list.
     */
    private fun resolveFlag(targetFlag: Int): List<String> {
        var flagList = mutableListOf<String>()

        fun checkFlag(flag: Int, flagText: String) {
            // Infix `and` binds tighter than `!=`, so this reads as (targetFlag and flag) != 0, a
            // test of whether that single bit is set.
            if (targetFlag and flag != 0) {
                flagList.add(flagText)
            }
        }

        checkFlag(FLAG_ALLOW_BACKUP, "ALLOW_BACKUP")
        checkFlag(FLAG_ALLOW_CLEAR_USER_DATA, "ALLOW_CLEAR_USER_DATA")
        checkFlag(FLAG_ALLOW_TASK_REPARENTING, "ALLOW_TASK_REPARENTING")
        checkFlag(FLAG_DEBUGGABLE, "DEBUGGABLE")
        checkFlag(FLAG_EXTERNAL_STORAGE, "EXTERNAL_STORAGE")
        checkFlag(FLAG_FACTORY_TEST, "FACTORY_TEST")
        checkFlag(FLAG_FULL_BACKUP_ONLY, "FULL_BACKUP_ONLY")
        checkFlag(FLAG_HAS_CODE, "HAS_CODE")
        checkFlag(FLAG_INSTALLED, "INSTALLED")
        checkFlag(FLAG_IS_DATA_ONLY, "IS_DATA_ONLY")
        checkFlag(FLAG_IS_GAME, "IS_GAME")
        checkFlag(FLAG_KILL_AFTER_RESTORE, "KILL_AFTER_RESTORE")
        checkFlag(FLAG_LARGE_HEAP, "LARGE_HEAP")
        checkFlag(FLAG_MULTIARCH, "MULTIARCH")
        checkFlag(FLAG_PERSISTENT, "PERSISTENT")
        checkFlag(FLAG_RESIZEABLE_FOR_SCREENS, "RESIZEABLE_FOR_SCREENS")
        checkFlag(FLAG_RESTORE_ANY_VERSION, "RESTORE_ANY_VERSION")
        checkFlag(FLAG_STOPPED, "STOPPED")
        checkFlag(FLAG_SUPPORTS_LARGE_SCREENS, "SUPPORTS_LARGE_SCREENS")
        checkFlag(FLAG_SUPPORTS_NORMAL_SCREENS, "SUPPORTS_NORMAL_SCREENS")
        checkFlag(FLAG_SUPPORTS_RTL, "SUPPORTS_RTL")
        checkFlag(FLAG_SUPPORTS_SCREEN_DENSITIES, "SUPPORTS_SCREEN_DENSITIES")
        checkFlag(FLAG_SUPPORTS_SMALL_SCREENS, "SUPPORTS_SMALL_SCREENS")
        checkFlag(FLAG_SUPPORTS_XLARGE_SCREENS, "SUPPORTS_XLARGE_SCREENS")
        checkFlag(FLAG_SYSTEM, "SYSTEM")
        checkFlag(FLAG_TEST_ONLY, "TEST_ONLY")
        checkFlag(FLAG_UPDATED_SYSTEM_APP, "UPDATED_SYSTEM_APP")
        checkFlag(FLAG_VM_SAFE_MODE, "VM_SAFE_MODE")

        return flagList
    }

    private fun createPackageSummaryView(inflater: LayoutInflater,
                                         applicationLabel: String,
                                         version: String?,
                                         applicationIcon: Drawable): View {
        // Built as a standalone view and added to the header container by the caller.
        val rootView = inflater.inflate(R.layout.view_package_summary, null)
        val applicationLabelView = rootView.findViewById<TextView>(R.id.application_label)
        applicationLabelView.text = applicationLabel
        val versionView = rootView.findViewById<TextView>(R.id.version)
        // A null versionName is passed through, and TextView shows null as empty text.
        versionView.text = version
        val applicationIconView = rootView.findViewById<ImageView>(R.id.application_icon)
        applicationIconView.setImageDrawable(applicationIcon)
        return rootView
    }

    private fun getPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo? {
        try {
            // The GET_* bits are ORed into one mask so the returned PackageInfo carries
            // activities, receivers, services, providers, instrumentation, signatures, gids,
            // permissions and configurations. GET_UNINSTALLED_PACKAGES also lets a package that
            // was uninstalled but kept its data be found.
            return packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
                    or PackageManager.GET_RECEIVERS
                    or PackageManager.GET_SERVICES
                    or PackageManager.GET_PROVIDERS
                    or PackageManager.GET_INSTRUMENTATION
                    or PackageManager.GET_SIGNATURES
                    or PackageManager.GET_GIDS
                    or PackageManager.GET_PERMISSIONS
                    or PackageManager.GET_UNINSTALLED_PACKAGES
                    or PackageManager.GET_CONFIGURATIONS)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Reached only after NameNotFoundException, which is caught and logged rather than passed
        // on, so onCreate just stores null.
        return null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface is not rejected; the listener stays null
        // and back or drawer events are skipped.
        if (context is FragmentEventListener) {
            this.fragmentEventListener = context
        }
    }

    /**
     * Null input gives null rather than the string "null", so empty labels or descriptions reach
     * the list rows as null.
     */
    private fun safetyToString(charSequence: CharSequence?): String? {
        return charSequence?.toString()
    }

    /**
     * Row order is fixed: package-level fields first, then ApplicationInfo fields. Any null field
     * (for example sharedUserId when the package declares none) is passed to the row as null, not
     * as text.
     */
    private fun createPackageInfoItemList(packageInfo: PackageInfo): List<PackageInfoItem> {
        val packageInfoList = mutableListOf<PackageInfoItem>()

        // Non application info
        val requestedPermission = packageInfo.requestedPermissions
        var permissionsText = ""
        // Null requestedPermissions gives an empty string. Otherwise each permission is followed
        // by a line separator, so two permissions give "A\nB\n" with a trailing separator.
        if (requestedPermission != null) {
            requestedPermission.forEach {
                permissionsText += it + System.getProperty("line.separator")
            }
        }
        // Both times are built before any rows are added but placed after the APK size row below.
        val firstInstallTime = DateTimeUtil.createDateTimeString(packageInfo.firstInstallTime)
        val lastUpdateTime = DateTimeUtil.createDateTimeString(packageInfo.lastUpdateTime)

        val packageName = packageInfo.packageName
        packageInfoList.add(PackageInfoItem("Package name", packageName))

        val versionName = packageInfo.versionName
        packageInfoList.add(PackageInfoItem("Version name", versionName))

        // On API 28 (P) and later the long version code is used, which can carry the major-version
        // high bits; older releases only have the int versionCode.
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            val versionCode = packageInfo.longVersionCode.toString()
            packageInfoList.add(PackageInfoItem("Version code", versionCode))
        } else {
            val versionCode = packageInfo.versionCode.toString()
            packageInfoList.add(PackageInfoItem("Version code", versionCode))
        }

        val applicationInfo = packageInfo.applicationInfo
        // The APK size comes from ApplicationInfoUtil and is formatted into a display string by
        // UnitUtil before it becomes a row.
        val apkSize = ApplicationInfoUtil.getApkSize(applicationInfo)
        val apkSizeString = UnitUtil.getUnitedInt(apkSize)
        packageInfoList.add(PackageInfoItem("APK Size", apkSizeString))

        packageInfoList.add(PackageInfoItem("First install time", firstInstallTime))
        packageInfoList.add(PackageInfoItem("Last update time", lastUpdateTime))
        packageInfoList.add(PackageInfoItem("Requested permissions", permissionsText))

        val sharedUserId = packageInfo.sharedUserId
        packageInfoList.add(PackageInfoItem("Shared user ID", sharedUserId))


        // Application info
        val info = packageInfo.applicationInfo
        // Built the same way as the permissions text, with a trailing separator per flag, but
        // inserted later between "Description res" and "Manage space activity name".
        var flagsText = ""
        resolveFlag(packageInfo.applicationInfo.flags).forEach {
            flagsText += it + System.getProperty("line.separator")
        }
        val backupAgentName = info.backupAgentName
        packageInfoList.add(PackageInfoItem("Backup agent name", backupAgentName))
        val className = info.className
        packageInfoList.add(PackageInfoItem("Class name", className))
        val compatibleWidthLimitDp = info.compatibleWidthLimitDp.toString()
        packageInfoList.add(PackageInfoItem("Compatible width limit dp", compatibleWidthLimitDp))
        val dataDir = info.dataDir
        packageInfoList.add(PackageInfoItem("Data dir", dataDir))
        val describeContents = info.describeContents().toString()
        packageInfoList.add(PackageInfoItem("Describe contents", describeContents))
        // loadDescription reads the manifest description through packageManager, which is set
        // whenever packageInfo is non-null, so the `!!` holds here.
        val loadDescription = safetyToString(info.loadDescription(packageManager!!))
        packageInfoList.add(PackageInfoItem("Description", loadDescription))
        val descriptionRes = info.descriptionRes.toString()
        packageInfoList.add(PackageInfoItem("Description res", descriptionRes))
        packageInfoList.add(PackageInfoItem("Flags", flagsText))
        val manageSpaceActivityName = info.manageSpaceActivityName
        packageInfoList.add(PackageInfoItem("Manage space activity name", manageSpaceActivityName))
        val nativeLibraryDir = info.nativeLibraryDir
        packageInfoList.add(PackageInfoItem("Native library dir", nativeLibraryDir))
        val nonLocalizedLabel = safetyToString(info.nonLocalizedLabel)
        packageInfoList.add(PackageInfoItem("Non localized label", nonLocalizedLabel))
        val processName = info.processName
        packageInfoList.add(PackageInfoItem("Process name", processName))
        val publicSourceDir = info.publicSourceDir
        packageInfoList.add(PackageInfoItem("Public source dir", publicSourceDir))
        val sourceDir = info.sourceDir
        packageInfoList.add(PackageInfoItem("Source dir", sourceDir))
        val targetSdkVersion = info.targetSdkVersion.toString()
        packageInfoList.add(PackageInfoItem("Target sdk version", targetSdkVersion))
        val taskAffinity = info.taskAffinity
        packageInfoList.add(PackageInfoItem("Task affinity", taskAffinity))
        // theme and descriptionRes are shown as raw resource ids, not resolved names.
        val theme = info.theme.toString()
        packageInfoList.add(PackageInfoItem("Theme", theme))
        val uid = info.uid.toString()
        packageInfoList.add(PackageInfoItem("UID", uid))
        val uiOptions = info.uiOptions.toString()
        packageInfoList.add(PackageInfoItem("UI options", uiOptions))

        return packageInfoList
    }

    private fun prepareRecyclerView(rootView: View, packageInfoListAdapter: PackageInfoListAdapter): RecyclerView {
        // Laid out as a vertical linear list with a divider between rows. setHasFixedSize tells
        // the RecyclerView its size does not depend on adapter contents. OVER_SCROLL_ALWAYS shows
        // the overscroll effect even when the content does not fill the view.
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.package_info_list)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = packageInfoListAdapter
        recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        recyclerView.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        return recyclerView
    }
}
