/*
 * Shows the installed app packages as a list with pull-to-refresh, a popup of actions on each item
 * and a bottom sheet for choosing the sort order. onCreate gets the view model, subscribes the
 * observers and builds the adapter, and onCreateView then attaches that adapter to the recycler
 * view. The list observer sorts each successful result by the view model's current sort type
 * before giving it to the adapter. A change of sort type starts a new fetch, so the new order is
 * applied when that fetch's result passes through the same observer.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.elnonia.android.hgpackagemanager.R
import com.elnonia.android.hgpackagemanager.app.MainApplication
import com.elnonia.android.hgpackagemanager.app.analytics.ScreenMapping
import com.elnonia.android.hgpackagemanager.domain.apppackage.AppPackage
import com.elnonia.android.hgpackagemanager.infrastructure.IntentUtil
import com.elnonia.android.hgpackagemanager.infrastructure.LiveDataResult
import com.elnonia.android.hgpackagemanager.infrastructure.LiveDataResult.Status
import com.elnonia.android.hgpackagemanager.infrastructure.PlayStoreUtil
import com.elnonia.android.hgpackagemanager.infrastructure.TransactionController
import com.elnonia.android.hgpackagemanager.model.SortType
import com.elnonia.android.hgpackagemanager.viewmodel.PackageListFragmentViewModel

/**
 * Implements the bottom sheet's listener so that the sheet built in onOptionsItemSelected can
 * report the chosen sort type back through onSortTypeSelected.
 */
class PackageListFragment : Fragment(), SortTypeSettingBottomSheet.SortTypeSettingBottomSheetListener {
    /**
     * Set only when the host context implements FragmentEventListener; otherwise it stays null and
     * every call on it is skipped through a safe call.
     */
    private var fragmentEventListener: FragmentEventListener? = null
    private var viewModel: PackageListFragmentViewModel? = null

    private var tracker: Tracker? = null

    /**
     * Created in onCreate rather than onCreateView, so it outlives any one view and is reused when
     * the view is rebuilt.
     */
    private var packageListAdapter: PackageListAdapter? = null

    /**
     * View references set in onCreateView; the observers reach them through safe calls, so status
     * changes delivered while these are null change nothing on screen.
     */
    private var progressOverlay: View? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    companion object {
        /**
         * The only list type code this fragment acts on: it decides both the title and whether the
         * package list is subscribed and fetched.
         */
        const val VALUE_ALL_APP: Int = 0

        private const val KEY_LIST_TYPE = "key_list_type"

        /**
         * Stores the code in the arguments bundle; updateTitle and subscribe read it with a
         * non-null assertion, so an instance needs arguments carrying this key.
         */
        fun newInstance(code: Int): PackageListFragment {
            val fragment = PackageListFragment()

            val bundle = Bundle().apply { putInt(KEY_LIST_TYPE, code) }
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface gets no drawer callbacks.
        if (context is FragmentEventListener) fragmentEventListener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PackageListFragmentViewModel::class.java)
        // Subscribes in onCreate, before any view exists, with the fragment itself as lifecycle
        // owner.
        subscribe(viewModel!!)
        tracker = (activity!!.application as MainApplication).defaultTracker

        setHasOptionsMenu(true)

        packageListAdapter = PackageListAdapter(activity!!).apply {
            setItemClickedListener(object : PackageListAdapter.ItemClickedListener {
                override fun itemClicked(packageName: String) {
                    // A tap on a row opens the detail screen for that package name.
                    TransactionController.getInstance().transactToPackageInfoFragment(packageName)
                }

                override fun menuClicked(view: View, appPackage: AppPackage) {
                    val popup = PopupMenu(context!!, view)
                    popup.menuInflater.inflate(R.menu.menu_package, popup.menu)

                    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // Each handled action returns true to consume the click; any other id
                            // returns false.
                            when (item!!.itemId) {
                                R.id.action_manage -> {
                                    startActivity(IntentUtil.createAppManageIntent(appPackage.packageName))
                                    return true
                                }

                                R.id.action_uninstall -> {
                                    startActivity(IntentUtil.createUninstallIntent(appPackage.packageName))
                                    return true
                                }

                                R.id.action_open_store -> {
                                    startActivity(PlayStoreUtil.createMarketIntent(appPackage.packageName))
                                    return true
                                }

                                R.id.action_share_play_store_link -> {
                                    // Shares the store web link as plain text through a chooser,
                                    // with the app label as the subject.
                                    ShareCompat.IntentBuilder.from(activity!!)
                                            .setChooserTitle(R.string.share_play_store_link)
                                            .setSubject(appPackage.applicationLabel)
                                            .setText(PlayStoreUtil.createMarketWebUri(appPackage.packageName).toString())
                                            .setType("text/plain")
                                            .startChooser()
                                    return true
                                }

                                else -> {
                                    return false
                                }
                            }
                        }
                    })

                    popup.show()
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated with a null parent, so no container is used to resolve the root's layout
        // parameters.
        val rootView = inflater.inflate(R.layout.fragment_task_list, null)
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                viewModel?.beginRefresh()
            }
        })
        // The spinner uses the app's accent colour.
        swipeRefreshLayout?.setColorSchemeColors(ContextCompat.getColor(activity as Context, R.color.accent))

        // Asserts non-null because onCreate builds the adapter before onCreateView runs.
        prepareRecyclerView(rootView, packageListAdapter!!)

        progressOverlay = rootView.findViewById(R.id.progress_bar)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // The title and the drawer indicator are set again on every resume, since another screen
        // may have changed them.
        updateTitle()

        fragmentEventListener?.onDrawerIndicatorChanged(true)

        // A screen view hit is sent on each resume, not only on the first creation.
        tracker!!.setScreenName(ScreenMapping.PACKAGE_LIST)
        tracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onDestroy() {
        // The adapter is built in onCreate, so its image loader is released here.
        packageListAdapter?.shutdown()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_package_list, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                fragmentEventListener?.onDrawerOpenButtonPressed()
                return true
            }

            R.id.menu_sort_package -> {
                // Falls back to SortType.DEFAULT when the view model is missing, so the sheet
                // always has a selection to show.
                val sortType = viewModel?.getSortType() ?: SortType.DEFAULT
                val bottomSheet = SortTypeSettingBottomSheet.newInstance(this, sortType)
                bottomSheet.show(fragmentManager!!, "bottom_sheet")
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onSortTypeSelected(sortType: SortType) {
        // Looks up the same fragment-scoped view model as onCreate; updating the sort type reaches
        // createSortTypeObserver, which refetches the list.
        ViewModelProviders.of(this).get(PackageListFragmentViewModel::class.java).updateSortType(sortType)
    }

    private fun updateTitle() {
        // Only VALUE_ALL_APP sets a title; any other code leaves the activity title unchanged.
        val type = this.arguments!!.getInt(KEY_LIST_TYPE)

        when {
            (type == VALUE_ALL_APP) -> activity!!.setTitle(getString(R.string.all_applications))
        }
    }

    private fun prepareRecyclerView(rootView: View, adapter: PackageListAdapter): RecyclerView {
        return rootView.findViewById<RecyclerView>(R.id.task_list).apply {
            layoutManager = LinearLayoutManager(activity)
            // Tells the recycler view that content changes do not alter its own size, so it can
            // skip measuring itself again.
            setHasFixedSize(true)
            itemAnimator = DefaultItemAnimator()
            setAdapter(adapter)
            overScrollMode = View.OVER_SCROLL_ALWAYS
        }
    }

    private fun subscribe(viewModel: PackageListFragmentViewModel) {
        val listObserver = createPackageListObserver()
        val sortTypeObserver = createSortTypeObserver()

        // The package list observer is subscribed and the first fetch started only for
        // VALUE_ALL_APP, while the sort type observer is subscribed for every code.
        if (this.arguments!!.getInt(KEY_LIST_TYPE) == VALUE_ALL_APP) {
            viewModel.subscribeAppPackageList(this, listObserver)
            viewModel.fetchAppPackageList()
        }

        viewModel.subscribeSortType(this, sortTypeObserver)
    }

    private fun createPackageListObserver(): Observer<LiveDataResult<List<AppPackage>>> {
        return object : Observer<LiveDataResult<List<AppPackage>>> {
            override fun onChanged(result: LiveDataResult<List<AppPackage>>?) {
                // The sort type is read when each result arrives, so a list always follows the
                // setting current at that moment.
                val sortType = viewModel?.getSortType() ?: SortType.DEFAULT

                when (result!!.status) {
                    Status.SUCCESS -> {
                        val items = when (sortType) {
                            // Example: install times 300, 100 and 200 come out as 100, 200, 300;
                            // the Desc variant gives 300, 200, 100.
                            SortType.ByFirstInstallTimeAsc -> result.data!!.sortedBy { it.firstInstallTime }
                            SortType.ByFirstInstallTimeDesc -> result.data!!.sortedByDescending { it.firstInstallTime }
                            SortType.ByLastUpdateTimeAsc -> result.data!!.sortedBy { it.lastUpdateTime }
                            SortType.ByLastUpdateTimeDesc -> result.data!!.sortedByDescending { it.lastUpdateTime }
                            // Passes the list through in the order the result already has, without
                            // sorting it here.
                            SortType.ByLabel -> result.data!!
                            SortType.ByPackageNameAsc -> result.data!!.sortedBy { it.packageName }
                            SortType.ByPackageNameDesc -> result.data!!.sortedByDescending { it.packageName }
                            SortType.BySizeAsc -> result.data!!.sortedBy { it.apkSize }
                            SortType.BySizeDesc -> result.data!!.sortedByDescending { it.apkSize }
                        }

                        packageListAdapter?.setAppPackageList(items)
                        // The adapter receives the sort type along with the sorted list.
                        packageListAdapter?.setSortType(sortType)
                        // A full data change notification redraws every row, because sorting may
                        // have moved any item.
                        packageListAdapter?.notifyDataSetChanged()

                        progressOverlay?.visibility = View.GONE
                        swipeRefreshLayout?.isRefreshing = false
                    }
                    Status.LOADING -> {
                        // With an empty adapter, for example on the first load, the full overlay
                        // is shown; once items are shown, only the refresh spinner appears and the
                        // current rows stay visible.
                        if (packageListAdapter != null && packageListAdapter!!.itemCount == 0) {
                            progressOverlay?.visibility = View.VISIBLE
                        } else {
                            swipeRefreshLayout?.isRefreshing = true
                        }
                    }
                    // On error both indicators are cleared and the adapter keeps whatever list it
                    // last had.
                    Status.ERROR -> {
                        progressOverlay?.visibility = View.GONE
                        swipeRefreshLayout?.isRefreshing = false
                    }
                }
            }
        }
    }

    private fun createSortTypeObserver(): Observer<SortType> {
        return object : Observer<SortType> {
            override fun onChanged(sortType: SortType?) {
                // A new sort type does not sort the current items in place; it fetches again, and
                // the list is sorted when the SUCCESS result comes back.
                viewModel?.fetchAppPackageList()
            }
        }
    }
}
