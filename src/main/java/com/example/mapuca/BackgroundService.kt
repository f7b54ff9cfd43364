package com.example.mapuca

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.locationtech.jts.geom.Polygon
import org.osmdroid.views.overlay.Marker

/**
 * Servicio en segundo plano que maneja las actualizaciones de ubicación en todo momento.
 */
class BackgroundService : Service() {

    // Servicio de ubicación que se encarga de verificar si el usuario está dentro de los polígonos
    private lateinit var locationService: LocationServiceBackground

    // Polígonos 1 y polígonos 2 para el servicio de ubicación, compartidos desde MapActivity
    private lateinit var polygons: List<Polygon>
    /**
     * These lists are read once from MapActivity's shared fields, on the first start that has
     * permissions.
     */
    private lateinit var polygons2: List<Polygon>

    // Lista de marcadores para identificar los POIs
    private lateinit var markers: List<Marker>

    override fun onCreate() {
        super.onCreate()
        // Creación de los canales de notificación
        createNotificationChannelForeground(this)
        // Creating a channel that already exists does nothing, so repeated service creation is
        // harmless. The ids must match the ones used when posting notifications.
        createNotificationChannelIn(this)
        createNotificationChannelOut(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Iniciar el servicio de ubicación solo si tenemos permisos
        if (MapActivity.hasPermissions && !::locationService.isInitialized) {
            // Recibir los polígonos y marcadores compartidos desde MapActivity
            polygons = MapActivity.polygons
            polygons2 = MapActivity.polygons2
            markers = MapActivity.markers

            // Inicializar el servicio de ubicación en segundo plano
            //Se mantiene de tipo lateinit
            locationService = LocationServiceBackground(this, polygons, polygons2, markers)

            // Iniciar actualizaciones de ubicación
            locationService.startLocationUpdates()

        }

        // Configurar el servicio como primer plano
        startForegroundServiceCorrectly()

        // With START_STICKY, the system recreates a killed service and calls this method again,
        // possibly with a null intent.
        return START_STICKY  // Hace que el servicio siga funcionando en segundo plano
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null  // No usamos el binding en este caso
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detener actualizaciones de ubicación cuando se destruya el servicio, si llegaron a iniciarse
        if (::locationService.isInitialized){
            locationService.stopLocationUpdates()
        }
    }

    /**
     * Configura el servicio como primer plano, lo que lo hace visible para el usuario y evitando que el sistema lo cierre.
     */
    private fun startForegroundServiceCorrectly() {

        // This channel id must equal the one created in createNotificationChannelForeground.
        // Otherwise the notification has no channel on API 26 and later.
        val notification = NotificationCompat.Builder(this, "paisaje_cultural_foreground")
            .setContentTitle("Ubicación en ejecución")
            .setContentText("El servicio de ubicación está activo")
            .setSmallIcon(R.drawable.ic_launcher)
            .build()

        // Iniciar el servicio como primer plano si es compatible con la versión de Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26, no foreground notification is posted and the service runs as a plain
            // background service.
            startForeground(1, notification)
        }
    }

    /**
     * Crea el canal de notificación para el servicio en primer plano.
     */
    private fun createNotificationChannelForeground(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "paisaje_cultural_foreground"
            val channelName: CharSequence = "Canal de Notificaciones de Paisaje Cultural"
            val description = "Canal para notificaciones del servicio en primer plano"
            // Low importance plus a null sound keeps these notifications silent. Importance cannot
            // be raised by code once the channel exists.
            val importance = NotificationManager.IMPORTANCE_LOW

            val channel = NotificationChannel(channelId, channelName, importance).apply {
                this.description = description
                setSound(null, null)  // Desactiva el sonido de la notificación
            }

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Crea el canal de notificación para eventos de entrada en POIs.
     */
    private fun createNotificationChannelIn(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "paisaje_cultural_in"
            val channelName: CharSequence = "Canal de Notificaciones de Entrada"
            val description = "Notificaciones para eventos de entrada"
            val importance = NotificationManager.IMPORTANCE_LOW

            val channel = NotificationChannel(channelId, channelName, importance).apply {
                this.description = description
                setSound(null, null)  // Desactiva el sonido de la notificación
            }

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Crea el canal de notificación para eventos de salida de POIs.
     */
    private fun createNotificationChannelOut(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "paisaje_cultural_out"
            val channelName: CharSequence = "Canal de Notificaciones de Salida"
            val description = "Notificaciones para eventos de salida"
            val importance = NotificationManager.IMPORTANCE_LOW

            val channel = NotificationChannel(channelId, channelName, importance).apply {
                this.description = description
                setSound(null, null)  // Desactiva el sonido de la notificación
            }

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
