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
 * Shows the alert panel placed next to the map and posts the in/out notification.
 */
class MapAlertModal(private val context: Context, private val mapView: MapView) {

    // Mostrar el modal con un título e icono y controlar su duración
    fun showAlertModal(title: String, icon: Int, dismissAfterSeconds: Int) {
        // Obtener la vista raíz del mapa
        val alertModalContainer = mapView.parent as View
        // The map's parent must be a View whose layout holds R.id.alertModal and R.id.alertTitle,
        // or the lookups and cast fail.
        val alertModal = alertModalContainer.findViewById<LinearLayout>(R.id.alertModal)
        val alertTitle = alertModal.findViewById<TextView>(R.id.alertTitle)

        // Cambiar el texto y el icono del modal
        alertTitle.text = title
        // icon is a drawable resource id drawn left of the title; 0 removes it.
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
            // The panel stays fully visible for dismissAfterSeconds and then fades for 10 s, so 5
            // gives about 15 s on screen. fillAfter keeps it transparent until the next alert.
            val fadeOut = AlphaAnimation(1.0f, 0.0f).apply {
                duration = 10000 // Duración de 10 segundos para la animación
                fillAfter = true
            }

            // startAnimation only schedules the fade for the next frame, so the listener set just
            // after still gets onAnimationEnd.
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

    // Función para mostrar la notificación
    fun showNotification(type: String, message: String) {
        // Any type other than "in" uses the "out" channel. On Android 8+ both channels must
        // already exist or nothing is shown.
        val channelId = if (type == "in") {
            "paisaje_cultural_in"
        } else {
            "paisaje_cultural_out"
        }

        val intent = Intent(context, MapActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher)  // Asegúrate de tener un ícono válido
            .setContentTitle("Paisaje Cultural")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Verificar permiso antes de enviar la notificación
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        with(NotificationManagerCompat.from(context)) {
            // Fixed id 1: each call replaces the previous notification instead of adding one.
            notify(1, builder.build())
        }
    }
}
