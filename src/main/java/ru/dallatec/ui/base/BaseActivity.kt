/*
 * Makes back navigation need two presses within three seconds to finish the activity, and reports
 * AppMetrica push-open intents that reach an already running activity.
 */
package ru.dallatec.ui.base

import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import io.appmetrica.analytics.AppMetrica

import timber.log.Timber

abstract class BaseActivity: AppCompatActivity() {
    protected var lastBackPressed: Long = 0

    override fun onBackPressed() {
        onBack()
    }

    protected fun onBack() {
        // A press at most 3000 ms after the recorded one finishes the activity; because
        // lastBackPressed starts at 0, the first press always shows the toast.
        if (System.currentTimeMillis() - lastBackPressed <= 3000) {
            finish()
        } else {
            lastBackPressed = System.currentTimeMillis()
            Toast.makeText(this, "Нажмите повторно для выхода", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.let {
            if (it.action == "io.appmetrica.analytics.push.action.OPEN") {
                Timber.d("AppMetricaPush#OPEN_DEFAULT_ACTIVITY_ACTION")
                AppMetrica.reportAppOpen(it)
            }
        }
    }


}
