/*
 * Shows a list of label and content pairs in a RecyclerView, each row with a menu button. Callers
 * replace the rows with setPackageInfoItemList and receive menu taps through the listener set with
 * setItemClickedListener. onBindViewHolder ties each row's button to the item bound at that
 * position.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnonia.android.hgpackagemanager.R

class PackageInfoListAdapter(private val context: Context) : RecyclerView.Adapter<PackageInfoListAdapter.PackageInfoViewHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val packageInfoItemList: MutableList<PackageInfoItem> = mutableListOf()
    private var itemClickedListener: ItemClickedListener? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PackageInfoViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return PackageInfoViewHolder(layoutInflater.inflate(R.layout.view_package_info_item, viewGroup, false))
    }

    override fun onBindViewHolder(viewHolder: PackageInfoViewHolder, position: Int) {
        val packageInfoItem = packageInfoItemList[position]
        viewHolder.labelView.text = packageInfoItem.label
        // A null content leaves the text view empty.
        viewHolder.contentView.text = packageInfoItem.content
        // A new listener is set on every bind and captures this position's item, so a recycled row
        // reports the item it currently shows, not an earlier one. With no listener registered,
        // taps do nothing.
        viewHolder.menuButtonView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                itemClickedListener?.menuClicked(view, packageInfoItem)
            }
        })
    }

    override fun getItemCount(): Int {
        return packageInfoItemList.size
    }

    /**
     * Clears the rows, then copies the given items into the adapter's own list, so the caller's
     * list object is not kept.
     */
    fun setPackageInfoItemList(packageInfoItemList: List<PackageInfoItem>) {
        this.packageInfoItemList.clear()
        this.packageInfoItemList.addAll(packageInfoItemList)
    }

    fun setItemClickedListener(listener: ItemClickedListener) {
        this.itemClickedListener = listener
    }

    inner class PackageInfoViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val labelView: TextView = rootView.findViewById<TextView>(R.id.label)
        val contentView: TextView = rootView.findViewById<TextView>(R.id.content)
        val menuButtonView: View = rootView.findViewById<View>(R.id.package_info_menu_button)
    }

    interface ItemClickedListener {
        fun menuClicked(view: View, packageInfoItem: PackageInfoItem)
    }

    /**
     * label is required while content may be null.
     */
    class PackageInfoItem(val label: String, val content: String?)

}
