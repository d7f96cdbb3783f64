/*
 * Stand-ins for AppMetrica's Firebase push provider (Yandex's, not served here): AppMetrica's own
 * pushes carry the data key "yamp"; the tokens and pushes handed over are logged.
 */
package io.appmetrica.analytics.push.provider.firebase

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.RemoteMessage

class FirebasePushServiceControllerProvider(context: Context)

class AppMetricaMessagingService {

    fun processToken(context: Context, token: String) {
        Log.i(TAG, "token: $token")
    }

    fun processPush(context: Context, message: RemoteMessage) {
        Log.i(TAG, "push: ${message.data}")
    }

    companion object {
        private const val TAG = "AppMetricaPush"

        fun isNotificationRelatedToSDK(message: RemoteMessage) = message.data.containsKey("yamp")
    }
}
