/*
 * Turns each incoming push message into a system notification that opens MainActivity.
 * onMessageReceived logs the notification title and body and the "content_type" and "content_id"
 * data values, then hands the message to sendNotification. That method copies those two data
 * values into the launch intent as extras and wraps the intent in a pending intent. It then posts
 * a notification with the message's title and body on the "default_channel_id" channel, creating
 * that channel first on Android O and later.
 */
package ru.synovia.vesti

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import trikita.log.Log

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when message is received.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d(
            "Message Notification body:",
            remoteMessage?.notification?.body
        )
        Log.d(
            "Message Notification title:",
            remoteMessage?.notification?.title
        )

        Log.d("Message Notification content_type:", remoteMessage?.data?.get("content_type"))

        Log.d("Message Notification content_id:", remoteMessage?.data?.get("content_id"))

        sendNotification(remoteMessage)
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message received.
     */
    private fun sendNotification(remoteMessage: RemoteMessage?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        Log.d("Message Notification content_type2:", remoteMessage?.data?.get("content_type"))
        Log.d("Message Notification content_id2:", remoteMessage?.data?.get("content_id"))

        // A key absent from the data map gives a null extra here, so MainActivity finds no value
        // under that name.
        intent.putExtra("content_type", remoteMessage?.data?.get("content_type"))
        intent.putExtra("content_id", remoteMessage?.data?.get("content_id"))

        // Request code is always 0 and FLAG_ONE_SHOT lets this pending intent be sent only once;
        // FLAG_UPDATE_CURRENT gives a still pending one this message's extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel id here must match the one created below, or on Android O and later the
        // notification is not shown.
        val notificationBuilder = NotificationCompat.Builder(this, "default_channel_id")
            .setSmallIcon(R.drawable.ic_push_android)
            .setContentTitle(remoteMessage?.notification?.title)
            .setContentText(remoteMessage?.notification?.body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "default_channel_id",
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The id is fixed, so each new message replaces the notification still showing from the
        // previous one instead of adding another.
        notificationManager.notify(13428, notificationBuilder.build())
    }
}
