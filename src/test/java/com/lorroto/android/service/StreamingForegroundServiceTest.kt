/*
 * Starts StreamingForegroundService through Robolectric's service controller and checks the
 * foreground notification it posts and that notification's channel. It also checks that a wake
 * lock is held while the service lives and released once it is destroyed.
 */
package com.lorroto.android.service

import android.app.NotificationManager
import android.os.PowerManager
import com.lorroto.android.R
import com.lorroto.android.context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class StreamingForegroundServiceTest {
    /** Job 2's service: an ongoing notification and a wake lock that onDestroy lets go. */
    @Test fun startedServicePostsOngoingNotificationAndHoldsWakeLockUntilDestroyed() {
        // create() runs onCreate first, then startCommand(0, 1) delivers a start with no flags and
        // start id 1.
        val controller = Robolectric.buildService(StreamingForegroundService::class.java).create().startCommand(0, 1)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("PirateCam Active", shadowOf(notification).contentTitle)
        assertEquals(R.drawable.ic_stat_piratecam, notification.smallIcon.resId)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("lorroto_stream_channel") != null)
        // getLatestWakeLock returns the most recently created wake lock, so this is the service's
        // lock only if nothing created another one after it.
        val lock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)

        controller.destroy()
        assertFalse(lock.isHeld)
    }
}
