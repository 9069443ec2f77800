package net.ixbera.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service that keeps translation or note capture running while the screen is locked.
 * It only holds the process in the foreground with an ongoing notification; the session itself runs
 * in the plugin.
 */
class TranslationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start replaces the notification texts of the running service.
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
        val text = intent?.getStringExtra(EXTRA_TEXT).orEmpty()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // A killed service is not recreated: the session it kept alive is gone with the process.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "translation_keep_alive"
        private const val CHANNEL_NAME = "实时翻译保活"
        private const val NOTIFICATION_ID = 1002
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"

        /** Starts the service, or updates its notification; the two texts are its title and text. */
        fun start(context: Context, srcLangName: String, dstLangName: String) {
            val intent = Intent(context, TranslationForegroundService::class.java)
                .putExtra(EXTRA_TITLE, srcLangName)
                .putExtra(EXTRA_TEXT, dstLangName)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TranslationForegroundService::class.java))
        }
    }
}
