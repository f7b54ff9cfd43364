package com.example.mapuca

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

class BackgroundSoundService : Service() {

    private var mediaPlayer: MediaPlayer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A value of 0 means "no sound", because valid resource ids are never 0.
        val soundResId = intent?.getIntExtra("SOUND_RES_ID", 0) ?: 0

        if (soundResId != 0) {
            // Inicializa el MediaPlayer con el recurso de sonido
            mediaPlayer = MediaPlayer.create(this, soundResId)

            // Limpia el MediaPlayer cuando el audio ha terminado y detiene el servicio
            mediaPlayer?.setOnCompletionListener {
                // Each player is released once its own playback completes, and then the service
                // stops.
                it.release()  // Libera el MediaPlayer cuando termina
                stopSelf()    // Detiene el servicio inmediatamente
            }

            // Inicia la reproducción
            mediaPlayer?.start()
        }

        // A killed service is not recreated, so an interrupted sound is simply lost.
        return START_NOT_STICKY  // No necesita ser reiniciado si se cierra
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
