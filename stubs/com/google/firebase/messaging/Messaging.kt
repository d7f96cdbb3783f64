/*
 * Stand-ins for Firebase Cloud Messaging (Google's push client, which needs Google Play services
 * and is not served here): FirebaseMessaging hands out a token made once per install, and
 * FirebaseMessagingService turns the intents of its MESSAGING_EVENT action into onNewToken and
 * onMessageReceived calls. A message's data are the intent's string extras; the extras
 * "notification.title" and "notification.body" make its notification block.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.firebase.FirebaseApp
import java.util.UUID

class Task<T>(private val result: T) {

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        listener(result)
        return this
    }
}

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val context = FirebaseApp.context
            val preferences = context.getSharedPreferences("firebase_messaging", 0)
            val token = preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { token ->
                    preferences.edit().putString("token", token).apply()
                    context.startService(
                        Intent(MESSAGING_EVENT).setPackage(context.packageName).putExtra(NEW_TOKEN, token)
                    )
                }
            return Task(token)
        }

    companion object {
        const val MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val NEW_TOKEN = "new_token"
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        when {
            extras == null -> {}
            extras.containsKey(FirebaseMessaging.NEW_TOKEN) -> onNewToken(extras.getString(FirebaseMessaging.NEW_TOKEN)!!)
            else -> onMessageReceived(RemoteMessage(extras))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

class RemoteMessage(extras: Bundle) {
    val data: Map<String, String> = extras.keySet()
        .filter { !it.startsWith(NOTIFICATION) }
        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
        .toMap()

    val notification: Notification? = extras.getString("${NOTIFICATION}title").let { title ->
        val body = extras.getString("${NOTIFICATION}body")
        if (title == null && body == null) null else Notification(title, body)
    }

    class Notification(val title: String?, val body: String?)

    private companion object {
        const val NOTIFICATION = "notification."
    }
}
