/*
 * Stand-ins for the AppMetrica analytics client (Yandex's, which sends to Yandex's servers): log
 * what the app hands them.
 */
package io.appmetrica.analytics

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Every method only logs here, unlike AppMetrica, which activates its client and reports events.
 */
object AppMetrica {
    private const val TAG = "AppMetrica"

    fun activate(context: Context, config: AppMetricaConfig) {
        Log.i(TAG, "activate: ${config.apiKey}")
    }

    fun enableActivityAutoTracking(application: Application) {
        Log.i(TAG, "activity auto tracking")
    }

    fun reportEvent(name: String) {
        Log.i(TAG, "event: $name")
    }

    fun reportAppOpen(intent: Intent) {
        Log.i(TAG, "app open: ${intent.action}")
    }
}

class AppMetricaConfig private constructor(val apiKey: String) {

    class Builder(private val apiKey: String) {
        fun build() = AppMetricaConfig(apiKey)
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
