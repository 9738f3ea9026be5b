/*
 * Runs as a foreground service with an ongoing low-importance notification and holds a partial
 * wake lock so the CPU keeps running. Each start command posts the notification again, while the
 * lock is acquired once and released in onDestroy.
 */
package com.lorroto.android.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.lorroto.android.R

class StreamingForegroundService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureNotificationChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PirateCam Active")
            .setSmallIcon(R.drawable.ic_stat_piratecam)
            .setColor(0xFFDC2626.toInt())
            .setOngoing(true)
            .build()

        startForeground(NOTIFICATION_ID, notification)

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Repeated start commands keep the existing lock instead of acquiring another.
        if (wakeLock == null) {
            // The timeout of 6 × 60 × 60 × 1000 ms, six hours, frees the lock automatically if the
            // service is never destroyed.
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PirateCam::StreamLock"
            ).apply { acquire(6 * 60 * 60 * 1000L) }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Once the timeout has passed the lock is no longer held, and releasing an unheld lock
        // throws.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null
        super.onDestroy()
    }

    private fun ensureNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "PirateCam Camera Stream",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "lorroto_stream_channel"
        private const val NOTIFICATION_ID = 7878
    }
}
