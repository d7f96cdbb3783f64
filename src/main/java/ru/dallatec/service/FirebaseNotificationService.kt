/*
 * Receives Firebase push messages, passes those that belong to the AppMetrica SDK to it, and turns
 * the rest into system notifications that open StartActivity. onMessageReceived routes each
 * message. parseNotification picks the title, body and link, and uses fixed texts for the known
 * order event types. showNotification then posts on CHANNEL_ID after initChannel has created that
 * channel. A counter in the companion is shared by all instances and gives each notification and
 * its pending intent their own id.
 */
package ru.dallatec.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.appmetrica.analytics.push.provider.firebase.AppMetricaMessagingService
import ru.dallatec.App
import ru.dallatec.R
import ru.dallatec.ui.StartActivity

class FirebaseNotificationService : FirebaseMessagingService() {

    /**
     * Fetched from the application context when the service object is built; used both to create
     * the channel and to post notifications.
     */
    private val manager = App.context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager

    /**
     * Each new Firebase token is passed to AppMetrica so its pushes keep reaching this device.
     */
    override fun onNewToken(token: String) {
        // переслать токен в AppMetrica
        AppMetricaMessagingService().processToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Проверка пуша для AppMetrica
        if (AppMetricaMessagingService.isNotificationRelatedToSDK(message)) {
            // Обработка пуша для AppMetrica
            AppMetricaMessagingService().processPush(applicationContext, message)
        } else {
            // Обработка пуша для приложения
            parseNotification(message)
        }
    }

    private fun parseNotification(message: RemoteMessage) {

        // The data payload wins over the notification block, which wins over an empty string: with
        // no data title and a notification title of "Hi", the title becomes "Hi".
        val title = message.data[TITLE] ?: message.notification?.title ?: ""
        val body = message.data[BODY] ?: message.notification?.body ?: ""
        val type = message.data[EVENT_TYPE]
        val link = message.data[LINK]

        // Called for every app message so the channel exists before showNotification posts to
        // CHANNEL_ID.
        initChannel()

        // The three known order types ignore the sent title and body and show fixed texts plus the
        // link. Any other or missing type shows the sent title and body without a link, so
        // StartActivity gets a null link extra.
        when (type) {
            TYPE_READY_PARTIAL ->
                showNotification("Заказ из ЕГРН готов!", "Посмотреть отчет", link)
            TYPE_READY
                -> showNotification("Заказ из ЕГРН полностью готов", "Посмотреть отчет", link)
            TYPE_UNPAID ->
                showNotification(
                    "Завершите заказ выписки из ЕГРН",
                    "Для завершения покупки нажмите на уведомление",
                    link
                )
            else -> showNotification(title, body)
        }
    }

    private fun initChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    applicationContext.getString(R.string.app_name), // название канала
                    NotificationManager.IMPORTANCE_HIGH // "Важность" или приоритет уведомлений
                )
            )
        }
    }

    private fun showNotification(title: String, body: String, link: String? = null) {
        val notifyIntent = Intent(this, StartActivity::class.java).apply {
            putExtra(LINK, link)
        }
        // Using notifyId as the request code keeps each pending intent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite the link of a notification still on screen.
        // FLAG_ONE_SHOT lets the intent fire only once.
        val notifyPendingIntent = PendingIntent
            .getActivity(
                this,
                notifyId,
                notifyIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent
                    .FLAG_IMMUTABLE
            )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setColorized(true)
            .setColor(ContextCompat.getColor(this, R.color.accent))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(notifyPendingIntent)

        // Проверка на разрешение отображения уведомлений
        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The id is used, then incremented, matching the request code above. If the permission
            // is not granted, nothing is posted and the counter stays the same, so the next
            // notification reuses that id.
            manager.notify(notifyId++, builder.build())
        }
    }

    companion object {
        const val EVENT_TYPE = "type"
        const val LINK = "link"
        private const val TITLE = "title"
        private const val BODY = "message"
        private const val TYPE_UNPAID = "order_unpaid"
        private const val TYPE_READY = "order_ready"
        private const val TYPE_READY_PARTIAL = "order_item_ready"
        private const val CHANNEL_ID = "EGRN_MAIN_CHANNEL_ID"
        /**
         * Shared by all service instances for the life of the process and starts at 0.
         */
        private var notifyId = 0
    }
}
