/*
 * Builds and posts a notification that opens MainActivity when tapped, as a default method that
 * implementing classes such as MessageService inherit. showNotificationWithIcon fills a builder
 * with title, text, icon, vibration, lights and the default sound, then hands it to
 * randomNotification, which picks the id and posts it.
 */
package com.torravex.messenger.activities.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.torravex.messenger.activities.MainActivity

import java.util.Random

interface Notifications {

    fun showNotificationWithIcon(context: Context, title: String, description: String, idIcon: Int) {

        // Alternates off and on durations in milliseconds, starting with a 100 ms wait before the
        // first buzz.
        val vibrationPattern = longArrayOf(100, 250, 100, 500)
        val intent = Intent(context, MainActivity::class.java)
        // Carries the extra From=notifyFrag into MainActivity when the notification is tapped.
        intent.putExtra("From", "notifyFrag")
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0) //PendingIntent
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager //NotificationManager
        val mBuilder = NotificationCompat.Builder(context, "Notification") //NotificationCompat
        mBuilder.setContentIntent(pendingIntent)
        mBuilder.setSmallIcon(idIcon)
        mBuilder.setContentTitle(title)
        mBuilder.setContentText(description)
        mBuilder.setVibrate(vibrationPattern)
        mBuilder.setLights(Color.BLUE, 3000, 3000)
        val sound = Settings.System.DEFAULT_NOTIFICATION_URI
        mBuilder.setSound(sound)
        mBuilder.setAutoCancel(true)
        randomNotification(notificationManager, mBuilder)
    }

    private fun randomNotification(
        notificationManager: NotificationManager,
        mBuilder: NotificationCompat.Builder
    ) {
        // Ids fall in 0..1000, so successive notifications usually stack, but a repeated id
        // replaces the one already shown.
        val id = Random().nextInt(1001)
        notificationManager.notify(id, mBuilder.build())
    }
}
