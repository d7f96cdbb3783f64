/*
 * Tests of the minimum-version check and of token saving. start(setting) replaces the backend's
 * android entry, written as "version[,forced[,contact e-mail]]", and launches the launcher, whose
 * own version the screen texts show as 1.2.0. dialog() fetches the latest AlertDialog, and await()
 * subscribes to a Single and runs the main looper until it ends, for at most 10 s. Saved tokens
 * are checked in the backend's map, keyed by the device_uuid cookie and the form field.
 */
package ru.dallatec

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.dallatec.model.data.ServerErrorException
import ru.dallatec.model.server.Interactor
import ru.dallatec.service.FlavorHelper
import ru.dallatec.ui.MainActivity
import ru.dallatec.ui.StartActivity

@RunWith(RobolectricTestRunner::class)
class VersionTest {

    /**
     * The cast fails the test when no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun <T> await(single: Single<T>): TestObserver<T> =
        single.test().also { observer -> idleUntil { observer.isTerminated } }

    @Test
    fun upToDateShowsTheStartScreenAndKeepsTheContactEmail() {
        // The third part is the contact e-mail, which the contacts screen is expected to show.
        val activity = start(setting = "android=1.2.0,false,mail@company.example")
        assertTrue("V 1.2.0" in screen(activity))

        activity.findViewById<View>(R.id.buttonContacts).performClick()
        idleUntil { true }
        assertTrue(screen(activity).any { "mail@company.example" in it })
    }

    @Test
    fun newerVersionOffersTheUpdate() {
        // A part past the app's three counts against 0.
        start(setting = "android=1.2.0.1")
        assertTrue(dialog().isShowing)

        val declined = start(setting = "android=1.2.1")
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { true }
        assertFalse(dialog().isShowing)
        assertTrue("V 1.2.0" in screen(declined))

        val updating = start(setting = "android=1.3")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        val store = shadowOf(updating).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(FlavorHelper.getAppUpdateLink(), store.dataString)
        assertTrue(updating.isFinishing)
    }

    @Test
    fun newerMajorOrForcedNewerVersionRequiresTheUpdate() {
        for (setting in listOf("android=2.0", "android=1.2.1,true")) {
            val activity = start(setting = setting)
            val required = dialog()
            assertTrue(required.isShowing)
            // A required update cannot be dismissed, and the error panel shows behind it.
            assertFalse(shadowOf(required).isCancelable)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error).visibility)

            activity.findViewById<View>(R.id.retryButton).performClick()
            assertNotSame(required, dialog())
            assertTrue(dialog().isShowing)
        }
        // The forced flag alone leaves the app usable; an older minor part decides before a newer patch.
        assertTrue("V 1.2.0" in screen(start(setting = "android=1.1.5,true")))
    }

    @Test
    fun blankVersionShowsTheError() {
        // An empty version string, as "android=" configures it, gives the generic error text.
        assertTrue("Что-то пошло не так" in screen(start(setting = "android=")))
    }

    @Test
    fun noAnswerShowsTheConnectionErrorAndRetryAsksAgain() {
        // The port is kept so that the restart answers at the same address, because MAIN_URL is
        // read once and does not change.
        val port = URI(Server.backend.url).port
        Server.backend.stop()
        val activity = start()
        assertTrue("Ошибка. Проверьте наличие интернет-соединения" in screen(activity))

        Server.backend.start(port)
        activity.findViewById<View>(R.id.retryButton).performClick()
        // The retried request runs on its own thread, so the looper is run until its answer shows.
        idleUntil { "V 1.2.0" in screen(activity) }
        assertTrue("V 1.2.0" in screen(activity))
    }

    @Test
    fun loadedPageSavesTheTokenForTheSiteDevice() {
        Server.backend
        // onPageFinished copies this cookie into Interactor, so the token is stored under
        // device-1.
        CookieManager.getInstance().setCookie(MainActivity.MAIN_URL, "device_uuid=device-1")
        // tokenSaved is shared, static state; setting it to false lets onPageFinished call
        // saveToken.
        MainActivity.tokenSaved = false
        val webView = webView(Robolectric.buildActivity(MainActivity::class.java).setup().get())

        // Called directly, since the shadow WebView loads no page and so never reports one
        // finished.
        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.MAIN_URL)
        idleUntil { MainActivity.tokenSaved }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            assertEquals(token, Server.backend.tokens["device-1/firebase_token"])
        }
        assertTrue(MainActivity.tokenSaved)
    }

    @Test
    fun tokenRules() {
        Server.backend
        // A blank token gets success = false and nothing stored.
        assertEquals(false, await(Interactor.saveToken(" ", "android")).values().single().success)
        assertTrue(Server.backend.tokens.keys.none { it.startsWith("device-2/") })

        // The backend takes device_uuid out of a cookie header that holds other pairs too.
        Interactor.saveCookie("a=b; device_uuid=device-2")
        await(Interactor.saveToken("hms-token", "huawei")).assertComplete()
        assertEquals("hms-token", Server.backend.tokens["device-2/huawei_token"])
        await(Interactor.saveToken("token", "ios")).assertError(ServerErrorException::class.java)
        assertNull(Server.backend.tokens["device-2/firebase_token"])

        val port = URI(Server.backend.url).port
        Server.backend.stop()
        // Set first, so that its turning false shows the failure path of saveToken ran against the
        // stopped server.
        MainActivity.tokenSaved = true
        FlavorHelper.saveToken()
        idleUntil { !MainActivity.tokenSaved }
        Server.backend.start(port)
        assertFalse(MainActivity.tokenSaved)
    }
}
