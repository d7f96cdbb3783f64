/*
 * Builds the OkHttp client, sending and storing cookies through the given CookieJar.
 */
package ru.dallatec.model.server

import okhttp3.CookieJar
import okhttp3.OkHttpClient

class OkHttpClientFactory {

    fun create(cookieJar: CookieJar): OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .build()
}
