/*
 * Builds a list row from an inflated layout that holds a label and a check mark. Both are set
 * either from XML attributes (android:text, android:checked) at construction or later through
 * setText and setChecked.
 */
package com.elnonia.android.hgpackagemanager.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.elnonia.android.hgpackagemanager.R

class BottomSheetItemView : FrameLayout {

    private val textView: TextView
    private val checkView: View

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both child views are looked up before the attributes are applied, because setText and
     * setChecked write to them.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_bottom_sheet_item, this)
        textView = findViewById(R.id.view_bottom_sheet_item_label)
        checkView = findViewById(R.id.view_bottom_sheet_item_check)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetItemView, defStyleAttr, 0)
        val text = typedArray.getString(R.styleable.BottomSheetItemView_android_text)
        setText(text)
        val checked = typedArray.getBoolean(R.styleable.BottomSheetItemView_android_checked, false)
        setChecked(checked)
        typedArray.recycle()
    }

    fun setText(text: String?) {
        textView.text = text
    }

    fun setChecked(checked: Boolean) {
        checkView.visibility = if (checked) {
            View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so the row's layout does
            // not shift when it is toggled.
            View.INVISIBLE
        }
    }

}
