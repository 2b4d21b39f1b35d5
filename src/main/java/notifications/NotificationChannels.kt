package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

/** Builds the channel that the Viva sale-result full-screen notification is posted to. */
object NotificationChannels {
    private var importance = NotificationManager.IMPORTANCE_DEFAULT

    /** A full-screen notification needs a channel of high importance. */
    fun prepare() {
        importance = NotificationManager.IMPORTANCE_HIGH
    }

    fun create(id: String) = NotificationChannel(id, "Sale results", importance)

    fun applyPrimarySettings(channel: NotificationChannel) {
        channel.description = "Brings the till back when a Viva sale completes"
    }

    fun applyAlertSettings(channel: NotificationChannel) {
        channel.enableVibration(true)
        channel.enableLights(true)
    }

    fun applyDisplaySettings(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setShowBadge(false)
    }
}
