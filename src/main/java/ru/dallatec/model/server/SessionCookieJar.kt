/*
 * Keeps cookies in memory for OkHttp, with every access synchronized on the jar. Each request gets
 * all stored cookies, whatever its URL. Cookies from a response replace stored cookies of the same
 * name, and save rebuilds the whole set from a header string.
 */
package ru.dallatec.model.server

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import ru.dallatec.ui.MainActivity

class SessionCookieJar : CookieJar {

    private val cookies = ArrayList<Cookie>()

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookies.toList()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Stored a=1 and b=2, plus a response setting b=3, leave a=1 and b=3.
        this.cookies.removeAll { old -> cookies.any { it.name == old.name } }
        this.cookies.addAll(cookies)
    }

    @Synchronized
    fun getDeviceIdCookie(): String =
        cookies.firstOrNull{ it.name == "device_uuid" }?.value ?: ""

    @Synchronized
    fun save(cookie: String?) {
        // Clearing comes first, so a null cookie or an unparsable MAIN_URL leaves the jar empty.
        // Pairs are split on "; ", and any pair that Cookie.parse rejects is skipped.
        cookies.clear()
        val httpUrl = MainActivity.MAIN_URL.toHttpUrlOrNull() ?: return
        cookie?.split("; ")?.forEach {
            cookies.add(Cookie.parse(url = httpUrl, setCookie = it) ?: return@forEach)
        }
    }
}
