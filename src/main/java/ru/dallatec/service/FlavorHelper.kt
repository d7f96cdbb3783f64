/*
 * Sets up push and analytics for the build. It activates AppMetrica push over Firebase, sends the
 * Firebase token with the platform name to the server, and supplies the platform name and the app
 * update link.
 */
package ru.dallatec.service

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import io.appmetrica.analytics.push.AppMetricaPush
import io.appmetrica.analytics.push.provider.firebase.FirebasePushServiceControllerProvider
import ru.dallatec.model.server.Interactor
import ru.dallatec.ui.MainActivity
import timber.log.Timber

object FlavorHelper {
    fun initAppMetrica(context: Context) {
        AppMetricaPush.activate(
            context,
            FirebasePushServiceControllerProvider(context)
        )
    }

    /**
     * Asynchronous: the token is fetched, then sent through Interactor. MainActivity.tokenSaved
     * then records whether the last send succeeded or failed.
     */
    fun saveToken() {
        FirebaseMessaging.getInstance()
            .token.addOnSuccessListener { token ->
                Interactor.saveToken(token, getPlatform()).subscribe({ response ->
                    Timber.d("Firebase token: $response")
                    MainActivity.tokenSaved = true
                }, { error ->
                    Timber.e(error)
                    MainActivity.tokenSaved = false
                })
        }
    }

    fun getPlatform(): String = "android"

    fun getAppUpdateLink(): String = "https://www.rustore.ru/catalog/app/ru.dallatec"
}
