/*
 * Receives silent push broadcasts, reads the payload string from the intent extra and logs it.
 * Only a non-null, non-blank payload is passed on to handlePush; a null intent yields a null
 * payload and is skipped.
 */
package ru.dallatec.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

class SilentPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val payload = intent?.getStringExtra(INTENT_PAYLOAD)
        Timber.d("YandexMetricaPush: SilentPushReceiver $payload")
        if (!payload.isNullOrBlank()) {
            handlePush(payload)
        }
    }

    private fun handlePush(payload: String) {
    }

    companion object {
        private const val INTENT_PAYLOAD = ".extra.payload"
    }
}
