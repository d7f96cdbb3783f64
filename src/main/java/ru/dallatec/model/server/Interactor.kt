/*
 * Builds a single Retrofit client over Api that shares a SessionCookieJar, so the cookies stored
 * by saveCookie go with every request. checkMinimalVersion and saveToken pass their results
 * through checkForServerError. saveToken also subscribes on the IO scheduler and delivers on the
 * main thread, while checkMinimalVersion leaves threading to the caller.
 */
package ru.dallatec.model.server

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import ru.dallatec.model.data.ServerErrorException
import ru.dallatec.model.data.ServerResult
import ru.dallatec.model.data.Version
import ru.dallatec.ui.MainActivity

import timber.log.Timber

object Interactor {

    private val serverAPI: Api
    val cookieJar = SessionCookieJar()

    init {
        serverAPI = Retrofit.Builder()
            .baseUrl(MainActivity.MAIN_URL)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClientFactory().create(cookieJar))
            .build()
            .create(Api::class.java)
    }

    /**
     * Only ServerResult values are checked, and Version passes unchanged. ServerResult(null,
     * "success") passes, but ServerResult(false, "error") throws, and the throw surfaces as the
     * Single's error.
     */
    private fun <T> checkForServerError(result: T): T {
        if (result is ServerResult) {
            if (result.success != true && result.status != "success")
                throw ServerErrorException()
        }
        return result
    }

    fun checkMinimalVersion(platform: String): Single<Version> =
        serverAPI.getVersion(platform)
            .map { checkForServerError(it) }

    fun saveToken(token: String, platform: String): Single<ServerResult> {
        // A blank token skips the network, and its ServerResult(false) bypasses the check, so
        // subscribers get a value rather than an error.
        if (token.isBlank())
            return Single.just(ServerResult(false))

        // The device id is used here only for the debug log. It is empty when no device_uuid
        // cookie is stored.
        val deviceId = cookieJar.getDeviceIdCookie()
        Timber.d("saving token for deviceId: $deviceId")

        // An unknown platform also gives ServerResult(false), but this one goes through the check
        // below and ends as ServerErrorException.
        val savingTokenSingle = when (platform) {
            "android" -> serverAPI.sendFirebaseToken(mapOf("firebase_token" to token))
            "huawei" -> serverAPI.sendHMSToken(mapOf("huawei_token" to token))
            else -> Single.just(ServerResult(false))
        }

        return savingTokenSingle
            .map { checkForServerError(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun saveCookie(cookie: String?) {
        cookieJar.save(cookie)
    }
}
