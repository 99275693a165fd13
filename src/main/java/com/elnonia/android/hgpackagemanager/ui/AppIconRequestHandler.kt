package com.elnonia.android.hgpackagemanager.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

class AppIconRequestHandler(val context: Context) : RequestHandler() {

    companion object {
        const val SCHEME_APP_ICON = "appicon"
    }

    /**
     * Only URIs whose scheme is exactly "appicon" are routed to this handler.
     */
    override fun canHandleRequest(data: Request): Boolean {
        val scheme = data.uri.scheme
        return SCHEME_APP_ICON == scheme
    }

    override fun load(request: Request?, networkPolicy: Int): Result? {
        var bitmap: Bitmap? = null
        try {
            val packageManager = context.packageManager
            // The package name is everything after the scheme prefix, e.g.
            // "appicon:com.example.app" gives "com.example.app".
            val drawable = packageManager.getApplicationIcon(request!!.uri.toString().removePrefix("${SCHEME_APP_ICON}:"))

            if (drawable != null) {
                // The bitmap uses the drawable's intrinsic size; a non-positive width or height
                // makes createBitmap throw.
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap!!)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        } catch (e: Exception) {
            // The icon could not be loaded; the cause goes to Picasso, which reports the load as
            // failed.
            throw e
        }
        // Without a bitmap there is no result, and Picasso reports the load as failed.
        return bitmap?.let { Result(it, Picasso.LoadedFrom.DISK) }
    }

}
