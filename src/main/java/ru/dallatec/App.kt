/*
 * Sets up process-wide services when the application starts. It stores the application context in
 * a companion field, initialises Firebase with analytics on and a "start" event, sends Timber logs
 * to Crashlytics, and then activates AppMetrica. The companion's lateinit fields are assigned in
 * onCreate, so reading them before onCreate runs throws.
 */
package ru.dallatec

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

import ru.dallatec.service.FlavorHelper

import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        // Firebase is set up before the Timber tree, which takes its Crashlytics instance from the
        // default FirebaseApp.
        initFirebase()
        initTimber()
        initAppMetrica()
    }

    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
        firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        firebaseAnalytics.logEvent("start", Bundle.EMPTY)
    }

    private fun initTimber() {
        Timber.plant(object : Timber.Tree() {
            private val crashlytics = FirebaseCrashlytics.getInstance()

            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // Messages at INFO or above go to the Crashlytics log. A throwable is recorded at
                // any priority, so Timber.d(e, "x") records e but drops "x".
                if (priority >= Log.INFO) {
                    crashlytics.log(message)
                }
                if (t == null) {
                    return
                }

                crashlytics.recordException(t)
            }
        })
    }

    private fun initAppMetrica() {
        val config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        AppMetrica.activate(applicationContext, config)
        AppMetrica.enableActivityAutoTracking(this)
        FlavorHelper.initAppMetrica(applicationContext)
    }

    companion object {
        lateinit var context: Context

        const val IS_DEBUG = false

        lateinit var firebaseAnalytics: FirebaseAnalytics
    }
}
