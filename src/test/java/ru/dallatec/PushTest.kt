package ru.dallatec

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dallatec.ui.MainActivity
import ru.dallatec.ui.StartActivity
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read lists every notification posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        Server.backend
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Hands [intent] to the service that the manifest registers for it, as the system would. */
    private fun deliver(intent: Intent) {
        // The !! fails the test when the manifest registers no service for the intent.
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name) as Class<Service>
        // startCommand runs onStartCommand on this thread before deliver returns.
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }

    private fun push(vararg data: Pair<String, String>) = deliver(
        Intent(FirebaseMessaging.MESSAGING_EVENT).setPackage(app.packageName).apply { data.forEach { putExtra(it.first, it.second) } }
    )

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun orderPushNotifiesAndItsLinkOpensTheReport() {
        val link = "${Server.backend.url}/report/7"
        // The typed push's own title is ignored: the notification gets the fixed texts of
        // order_ready.
        push("type" to "order_ready", "link" to link, "title" to "ignored")

        val notification = notifications.single()
        assertEquals("EGRN_MAIN_CHANNEL_ID", notification.channelId)
        assertEquals("Заказ из ЕГРН полностью готов", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Посмотреть отчет", notification.text(Notification.EXTRA_TEXT))

        // The content intent goes to the launcher, which passes its link on to MainActivity.
        val start = start(shadowOf(notification.contentIntent).savedIntent)
        val main = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val report = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        assertEquals(link, shadowOf(webView(report)).lastLoadedUrl)
    }

    @Test
    fun notificationTextsLinksAndPermission() {
        push("title" to "Title", "message" to "Message")
        push("notification.title" to "Block title", "notification.body" to "Block body")
        push("type" to "order_unpaid", "link" to "first")
        push("type" to "order_item_ready", "link" to "second")
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "Not shown")

        // Four notifications with their own ids: none replaced another, and none came without the permission.
        val shown = notifications.associate {
            it.text(Notification.EXTRA_TITLE) to (it.text(Notification.EXTRA_TEXT) to shadowOf(it.contentIntent).savedIntent.getStringExtra("link"))
        }
        // Untyped pushes carry no link extra, hence null; typed ones keep theirs.
        assertEquals(mapOf(
            "Title" to ("Message" to null),
            "Block title" to ("Block body" to null),
            "Завершите заказ выписки из ЕГРН" to ("Для завершения покупки нажмите на уведомление" to "first"),
            "Заказ из ЕГРН готов!" to ("Посмотреть отчет" to "second"),
        ), shown)
    }

    @Test
    fun appMetricaGetsItsPushesAndTheToken() {
        push("yamp" to "{}")
        assertTrue(notifications.isEmpty())
        assertTrue(logged("AppMetricaPush", "push: {yamp={}}"))

        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            deliver(shadowOf(app).nextStartedService)
            assertTrue(logged("AppMetricaPush", "token: $token"))
        }
    }

    @Test
    fun silentPushIsReceivedAndLogged() {
        val logs = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logs += message }
        })
        // The receiver registered for this action gets the broadcast once the main looper runs.
        app.sendBroadcast(Intent("ru.dallatec.action.ymp.SILENT_PUSH_RECEIVE").setPackage(app.packageName).putExtra(".extra.payload", "{\"a\":1}"))
        idleUntil { true }
        // Exactly one log line: the receiver's tag prefix followed by the payload as sent.
        assertEquals(listOf("YandexMetricaPush: SilentPushReceiver {\"a\":1}"), logs)
        Timber.uprootAll()
    }

    @Test
    fun runningLauncherReportsPushOpensAndFollowsLinks() {
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        // A push-open intent reaching the running launcher is only reported to AppMetrica, and no
        // screen is started.
        controller.newIntent(Intent("io.appmetrica.analytics.push.action.OPEN"))
        assertTrue(logged("AppMetrica", "app open: io.appmetrica.analytics.push.action.OPEN"))
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // An intent with a link makes the launcher start a screen that carries that link.
        controller.newIntent(Intent().putExtra("link", "report"))
        assertEquals("report", shadowOf(controller.get()).nextStartedActivity.getStringExtra("link"))
    }
}
