/*
 * Starts the app by asking the server for the minimal supported version on the current platform,
 * then sends the user to an error panel, a forced or offered update, or the start screen.
 * checkMinVersion runs the request on an io thread and handles the reply on the main thread. The
 * reply selects forceUpdate, offerUpdate, showReady or showError, and the retry button set by
 * showError loops back into checkMinVersion. The fragments call back into the public show methods
 * and read versionName.
 */
package ru.dallatec.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import io.appmetrica.analytics.AppMetrica
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.dallatec.R
import ru.dallatec.model.server.Interactor
import ru.dallatec.service.FlavorHelper
import ru.dallatec.ui.base.BaseActivity

import timber.log.Timber

class StartActivity : BaseActivity() {

    /**
     * Holds the one pending version request; it is replaced on each check and disposed in
     * onDestroy.
     */
    private var disposable: Disposable? = null
    private var errorPanel: View? = null
    private var progressPanel: View? = null
    private var retryButton: View? = null
    private var textViewMessage: TextView? = null

    /**
     * Filled in onCreate from the package info before any version check runs; both version
     * comparisons and StartFragment's label read it.
     */
    var versionName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        versionName = packageManager.getPackageInfo(packageName, 0).versionName
        errorPanel = findViewById(R.id.error)
        progressPanel = findViewById(R.id.progressPanel)
        retryButton = findViewById(R.id.retryButton)
        textViewMessage = findViewById(R.id.textMessage)
        // Reset on every creation of this screen, before the version check starts.
        MainActivity.tokenSaved = false

        checkMinVersion()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Reports the event before navigating, then finishes so that back does not return here.
     */
    fun showMainActivity() {
        AppMetrica.reportEvent("main-found")
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun showReady() {
        // A non-blank "link" extra in the launch intent skips the start screen and goes straight
        // to MainActivity.
        if (showLinkIfExists(intent)) return

        // commitAllowingStateLoss lets the swap go through even if the reply arrives after the
        // activity state has been saved.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, StartFragment())
                .commitAllowingStateLoss()
    }

    fun showServiceInfo() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, InfoFragment())
                .commitAllowingStateLoss()
    }

    fun showContactInfo() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, ContactsFragment())
                .commitAllowingStateLoss()
    }

    private fun offerUpdate(version: String) {
        // The start screen is placed under the dialog, so choosing the negative button leaves the
        // user ready to continue.
        showReady()
        AlertDialog.Builder(this)
                .setMessage("Выпущена новая версия приложения, для корректной работы рекомендуется обновиться")
                .setCancelable(false)
                .setPositiveButton("Обновить") { _, _ -> updateApp() }
                .setNegativeButton("Не сейчас") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun forceUpdate(version: String) {
        showError("Для продолжения работы требуется обновить приложение")
        // Replaces the retry listener that showError has just set, so retry reopens this dialog
        // instead of rechecking the version.
        retryButton?.setOnClickListener { forceUpdate(version) }

        AlertDialog.Builder(this)
                .setMessage("Для продолжения работы требуется обновить приложение")
                .setCancelable(false)
                .setPositiveButton("Обновить") { dialog, _ ->
                    updateApp()
                    dialog.dismiss()
                }
                .show()
    }

    private fun updateApp() {
        val link = FlavorHelper.getAppUpdateLink()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        startActivity(intent)
        // Finishes after opening the update link, so the outdated app does not stay on this
        // screen.
        finish()
    }

    private fun showError(message: String? = null) {
        progressPanel?.visibility = View.GONE
        errorPanel?.visibility = View.VISIBLE
        // A null message falls back to the generic text.
        textViewMessage?.text = message ?: "Что-то пошло не так"
        // Every error resets retry to hide the panel and run the whole version check again.
        retryButton?.setOnClickListener {
            errorPanel?.visibility = View.GONE
            checkMinVersion()
        }
    }

    private fun checkMinVersion() {
        progressPanel?.visibility = View.VISIBLE
        val platform = FlavorHelper.getPlatform()

        // Disposes any earlier request first, so only the latest reply drives the screen.
        disposable?.dispose()
        disposable = Interactor
                .checkMinimalVersion(platform)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ version ->
                    val minimalVersion = version.version
                    val forceUpdate = version.isForced
                    // Compared only when the when below gets past the blank check.
                    val hasNewVersion by lazy { hasNewVersion(minimalVersion) }
                    val hasNewMajorVersion by lazy { hasNewMajorVersion(minimalVersion) }

                    val email = version.email
                    // The email is stored whenever the server sends a non-blank one, whichever
                    // branch follows.
                    if (!email.isNullOrBlank()) saveEmailToPreferences(email)

                    progressPanel?.visibility = View.GONE

                    // Order matters. A blank version is an error. A higher first part forces the
                    // update even when isForced is false. A higher later part forces only when
                    // isForced is set and is otherwise offered. For example, current "2.4" against
                    // minimal "3.0" forces, and against "2.5" with isForced false it offers.
                    when {
                        minimalVersion.isBlank() -> showError()
                        hasNewMajorVersion -> forceUpdate(minimalVersion)
                        forceUpdate && hasNewVersion -> forceUpdate(minimalVersion)
                        hasNewVersion -> offerUpdate(minimalVersion)
                        else -> showReady()
                    }

                }, { error ->
                    Timber.e(error)
                    // Any failure of the request lands here, and the retry button then reruns
                    // checkMinVersion.
                    showError("Ошибка. Проверьте наличие интернет-соединения")
                })
    }

    private fun saveEmailToPreferences(email: String) {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putString("email", email)
                .apply()
    }

    /**
     * Compares only the first dot-separated part. For example, current "2.9-beta" against minimal
     * "3.0" gives 3 > 2, so the result is true.
     */
    private fun hasNewMajorVersion(minimalVersion: String): Boolean {
        val minimalVersionParts = minimalVersion.split(".")
        val currentVersionParts = versionName.split("-")[0].split(".")
        return minimalVersionParts[0].toInt() > currentVersionParts[0].toInt()
    }

    // Compares dot-separated parts from left to right; any suffix after "-" in the local version is ignored
    private fun hasNewVersion(minimalVersion: String): Boolean {
        var hasNewVersion = false
        val minimalVersionParts = minimalVersion.split(".")
        val currentVersionParts = versionName.split("-")[0].split(".")
        for (i in minimalVersionParts.indices) {
            // The first differing part decides: current "2.4.0-beta" against minimal "2.3.1" stops
            // at 4 > 3 (false), while "2.4.9" against "2.5" gives true. A missing part counts as 0.
            val currentPart = currentVersionParts.getOrElse(i) { "0" }.toInt()
            if (currentPart > minimalVersionParts[i].toInt()) break
            if (minimalVersionParts[i].toInt() > currentPart) {
                hasNewVersion = true
                break
            }
        }
        return hasNewVersion
    }

    /**
     * Handles a link delivered to a running instance the same way as one that arrives at launch.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run { showLinkIfExists(this) }
    }

    /**
     * Returns whether it navigated, so that showReady skips placing its own fragment.
     */
    private fun showLinkIfExists(intent: Intent): Boolean {
        val link = intent.getStringExtra("link")
        if (!link.isNullOrBlank()) {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.putExtra("link", link)
            startActivity(mainIntent)
            finish()
            return true
        }
        return false
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    fun dial(number: String) {
        val uri = Uri.parse("tel:$number")
        val intent = Intent(Intent.ACTION_DIAL, uri)
        startActivity(intent)
    }

    companion object {
        /**
         * Name of the private preferences file where the server's email is saved under the key
         * "email".
         */
        const val PREFERENCES = "egrn_preferences"
    }
}
