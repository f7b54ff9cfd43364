package com.example.mapuca

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.osmdroid.views.MapView

/**
 * Same panel and notification as MapAlertModal, plus a sound. It needs only a Context; the MapView
 * is passed per call.
 */
class MapAlertModalBackground(private val context: Context) {
    // Función para mostrar la notificación
    fun showNotification(type: String, message: String) {
        val channelId = if (type == "in") "paisaje_cultural_in" else "paisaje_cultural_out"
        // `in` needs backticks because it is a Kotlin keyword. The sound follows the same in/out
        // split as the channel.
        val soundResId = if (type == "in") R.raw.`in` else R.raw.out

        val intent = Intent(context, MapActivity::class.java).apply {
            // If MapActivity is already in the task, the activities above it are cleared and the
            // existing instance gets onNewIntent instead of a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Paisaje Cultural")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Verificar si tiene permiso para enviar notificaciones
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returning here also skips the sound, so without the permission nothing is played.
            return
        }

        with(NotificationManagerCompat.from(context)) {
            // Id 1 is the same as in MapAlertModal, so notifications from either class replace
            // each other.
            notify(1, builder.build())
        }

        // Runs only after the notification was posted.
        playNotificationSound(context, soundResId)
    }

    // Mostrar el modal con un título e icono y controlar su duración
    fun showAlertModal(mapView: MapView, title: String, icon: Int, dismissAfterSeconds: Int) {
        // Obtener la vista raíz del mapa
        val alertModalContainer = mapView.parent as View
        // The map's parent must contain R.id.alertModal with R.id.alertTitle inside it.
        val alertModal = alertModalContainer.findViewById<LinearLayout>(R.id.alertModal)
        val alertTitle = alertModal.findViewById<TextView>(R.id.alertTitle)

        // Cambiar el texto y el icono del modal
        alertTitle.text = title
        alertTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)

        // Only the latest alert fades: an earlier alert's fade is cleared here (fillAfter would keep
        // the panel transparent), and its pending start finds another tag and does nothing.
        val shownAlert = Any()
        alertModal.tag = shownAlert
        alertModal.clearAnimation()

        // Mostrar el modal
        alertModal.visibility = View.VISIBLE

        // Programar ocultarlo después de `dismissAfterSeconds`
        Handler(Looper.getMainLooper()).postDelayed({
            if (alertModal.tag !== shownAlert) return@postDelayed
            // Visible for dismissAfterSeconds, then a 10 s fade; 3 gives about 13 s in total.
            val fadeOut = AlphaAnimation(1.0f, 0.0f).apply {
                duration = 10000 // Duración de 10 segundos para la animación
                fillAfter = true
            }

            // The fade starts on the next frame, so the listener added below still receives
            // onAnimationEnd.
            alertModal.startAnimation(fadeOut)

            // Cuando termine la animación, ocultar el modal
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    alertModal.visibility = View.GONE
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
        }, dismissAfterSeconds * 1000L) // Convertir segundos a milisegundos
    }

    /**
     * Each call sends BackgroundSoundService a new start with the raw resource id under
     * "SOUND_RES_ID".
     */
    private fun playNotificationSound(context: Context, soundResId: Int) {
        val musicIntent = Intent(context, BackgroundSoundService::class.java).apply {
            putExtra("SOUND_RES_ID", soundResId)
        }
        context.startService(musicIntent)
    }
}
