/*
 * Stand-in for Firebase Analytics (Google's analytics client, not served here): logs what the app
 * hands it.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.i(TAG, "collection enabled: $enabled")
    }

    fun logEvent(name: String, params: Bundle) {
        Log.i(TAG, "event: $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
