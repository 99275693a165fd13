// Stand-in for the Google Mobile Ads SDK, which the registry does not serve: only the members
// the app calls. Ad services are not rebuilt here, so no ad is ever fetched or shown.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

object MobileAds {
    fun initialize(context: Context, applicationId: String) {
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/**
 * Extends View here, whereas the SDK's AdView is a ViewGroup that holds the banner's views.
 */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    // Takes the banner's size in dp, as a loaded banner would, and no space without a size.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(((adSize?.width ?: 0) * density).toInt(), ((adSize?.height ?: 0) * density).toInt())
    }

    fun loadAd(adRequest: AdRequest) {
    }

    fun resume() {
    }

    fun pause() {
    }

    fun destroy() {
    }
}
