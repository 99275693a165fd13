// Stand-in for Google Analytics' client, whose classes the registry does not serve: only the
// members the app calls. Nothing is sent anywhere; each hit is logged under the tag "Tracker"
// with its screen name, so a run shows which screen was viewed.
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class GoogleAnalytics private constructor() {
    /**
     * Ignores the config resource, from which the library reads the tracker's settings.
     */
    fun newTracker(configResId: Int): Tracker = Tracker()

    companion object {
        fun getInstance(context: Context): GoogleAnalytics = GoogleAnalytics()
    }
}

class Tracker internal constructor() {
    private var screenName: String? = null

    fun setScreenName(screenName: String) {
        this.screenName = screenName
    }

    fun send(params: Map<String, String>) {
        Log.i("Tracker", "${params["&t"]}: $screenName")
    }
}

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
