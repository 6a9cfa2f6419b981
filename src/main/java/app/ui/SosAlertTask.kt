package app.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.model.SosAlert
import net.fenvebex.app.sos.SosOverlayActivity

/**
 * Posted on PocService's main handler when an SOS alert is to be shown (kind 6, the one the service posts): the SOS
 * notification, whose full-screen intent is the alarm overlay, and the overlay itself, with the extras it reads.
 */
class SosAlertTask(private val service: PocService, @JvmField val kind: Int, private val alert: SosAlert) : Runnable {
    override fun run() {
        val overlay = Intent(service, SosOverlayActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(SosOverlayActivity.EXTRA_SENDER_NAME, alert.senderName)
            .putExtra(SosOverlayActivity.EXTRA_MESSAGE, alert.message)
            .putExtra(SosOverlayActivity.EXTRA_TIMESTAMP, alert.timestamp)
            .putExtra(SosOverlayActivity.EXTRA_IS_MINE, alert.isMine)
        alert.lat?.let { overlay.putExtra(SosOverlayActivity.EXTRA_LAT, it) }
        alert.lng?.let { overlay.putExtra(SosOverlayActivity.EXTRA_LNG, it) }
        alert.battery?.let { overlay.putExtra(SosOverlayActivity.EXTRA_BATTERY, it) }

        val nm = service.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(PocService.SOS_CHANNEL_ID, service.getString(R.string.notif_channel_sos), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val open = PendingIntent.getActivity(service, 0, Intent(overlay), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val title = if (alert.isMine) service.getString(R.string.sos_notif_mine)
            else service.getString(R.string.sos_notif_from, alert.senderName)
        nm.notify(PocService.SOS_NOTIFICATION_ID, NotificationCompat.Builder(service, PocService.SOS_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(alert.message ?: service.getString(R.string.sos_default_message))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setOngoing(true)
            .build())
        service.startActivity(overlay)
    }
}
