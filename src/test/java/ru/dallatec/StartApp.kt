package ru.dallatec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import backend.Backend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app under Robolectric, its host here (README: "Start"): App and the launcher
 * StartActivity from the manifest, against the backend replacement started with the setting of
 * -Dbackend (unless -Ddallatec.main_url names a running one). Prints the texts on screen and writes
 * target/start.png, and target/start-dialog.png when a dialog shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        if (System.getProperty("dallatec.main_url") == null) {
            val backend = Backend().start()
            System.getProperty("backend", "android=1.2.0").split(" ").forEach { backend.configure(it) }
            System.setProperty("dallatec.main_url", backend.url)
        }
        val activity = launch()

        File("target/start-dialog.png").delete()
        show(activity.window.decorView, "start")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { show(it.window!!.decorView, "start-dialog") }
    }

    private fun show(view: View, name: String) {
        texts(view).forEach { println("screen: $it") }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
