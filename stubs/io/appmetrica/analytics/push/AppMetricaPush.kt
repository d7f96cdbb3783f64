/*
 * Stand-in for AppMetrica's push client (Yandex's, not served here): logs its activation.
 */
package io.appmetrica.analytics.push

import android.content.Context
import android.util.Log
import io.appmetrica.analytics.push.provider.firebase.FirebasePushServiceControllerProvider

object AppMetricaPush {

    fun activate(context: Context, provider: FirebasePushServiceControllerProvider) {
        Log.i("AppMetricaPush", "activate")
    }
}
