package ru.dallatec

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import backend.Backend
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.dallatec.ui.StartActivity

/** The backend replacement that the app under test talks to, set up before the app reads MAIN_URL. */
object Server {
    val backend: Backend = Backend().configure("android=1.2.0").start()

    init {
        System.setProperty("dallatec.main_url", backend.url)
    }
}

/** Runs the main looper until [done] holds, at most 10 s, while requests run on their own threads. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(20)
    }
}

/** The texts of the text views and buttons shown under [view]. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The launcher as the system starts it, once the version check has answered [setting]. */
fun start(intent: Intent? = null, setting: String = "android=1.2.0"): StartActivity {
    Server.backend.versions.clear()
    Server.backend.configure(setting)
    return launch(intent)
}

/** The launcher as the system starts it, once the version check has answered. */
fun launch(intent: Intent? = null): StartActivity {
    val activity = Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
    idleUntil { activity.findViewById<View>(R.id.progressPanel).visibility != View.VISIBLE }
    return activity
}

fun screen(activity: Activity) = texts(activity.window.decorView)

fun webView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }
