package ru.dallatec

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.dallatec.ui.MainActivity
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun appStartsAndTheLauncherAsksForTheMinimumVersion() {
        val activity = start()

        assertSame(RuntimeEnvironment.getApplication(), App.context)
        assertTrue(logged("FirebaseAnalytics", "event: start Bundle[{}]"))
        Timber.i("seen")
        assertTrue(logged("Crashlytics", "seen"))
        // The replacement answers for platform "android" alone.
        assertTrue("V 1.2.0" in screen(activity))
    }

    @Test
    fun infoAndContactsSwitchDialAndOpenTheMainScreen() {
        val activity = start()

        activity.findViewById<View>(R.id.buttonServiceInfo).performClick()
        // With a condition that holds at once, idleUntil runs the main looper a single time.
        idleUntil { true }
        assertTrue(activity.getString(R.string.service_info) in screen(activity))
        activity.findViewById<View>(R.id.buttonInfo).performClick()
        idleUntil { true }
        val contacts = activity.findViewById<TextView>(R.id.infoText)
        assertTrue(contacts.text.contains("support@company.example"))
        assertTrue("Версия 1.2.0" in screen(activity))

        // The contacts text carries URLSpans as well; the first span of any other ClickableSpan
        // class is the one that dials.
        val spans = (contacts.text as Spanned).getSpans(0, contacts.text.length, ClickableSpan::class.java)
        spans.first { it !is URLSpan }.onClick(contacts)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:8-800-000-00-00", dial.dataString)

        // A second click on the same button toggles back to the service info.
        activity.findViewById<View>(R.id.buttonInfo).performClick()
        idleUntil { true }
        assertTrue(activity.getString(R.string.service_info) in screen(activity))
        activity.findViewById<View>(R.id.button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(logged("AppMetrica", "event: main-found"))
    }

    @Test
    fun mainScreenShowsTheSiteOrTheHandedLink() {
        // Touching Server first sets dallatec.main_url before MainActivity's companion reads
        // MAIN_URL.
        Server.backend
        val site = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MainActivity.MAIN_URL, shadowOf(webView(site)).lastLoadedUrl)

        val link = "${MainActivity.MAIN_URL}/report/1"
        // A "link" extra replaces MAIN_URL as the page to load.
        val report = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("link", link)).setup().get()
        assertEquals(link, shadowOf(webView(report)).lastLoadedUrl)
    }

    @Test
    fun backTwiceWithinThreeSecondsExits() {
        val activity = start()

        activity.onBackPressed()
        assertEquals("Нажмите повторно для выхода", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
