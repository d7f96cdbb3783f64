package ru.dallatec.ui

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import ru.dallatec.model.server.Interactor
import ru.dallatec.service.FlavorHelper
import ru.dallatec.ui.base.BaseActivity

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The site's session cookies go with the API requests, so the token is saved for
                // this device.
                Interactor.saveCookie(CookieManager.getInstance().getCookie(MAIN_URL))
                if (!tokenSaved) FlavorHelper.saveToken()
            }
        }
        webView.loadUrl(intent.getStringExtra("link") ?: MAIN_URL)
    }

    companion object {
        /**
         * The site and the API's base; the system property "dallatec.main_url" points both
         * elsewhere.
         */
        val MAIN_URL: String = System.getProperty("dallatec.main_url") ?: "https://backend.example"

        var tokenSaved = false
    }
}
