package com.example.mapuca

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

/**
 * Every launch passes through here; when AppBlocker reports the app blocked, only the dialog is
 * shown and the timed redirect is never scheduled.
 */
class MainActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Verificar si la app ha expirado
        if (AppBlocker.isAppBlocked()) {
            // No layout is set on this path, so the dialog is the only thing on screen.
            showBlockedDialog()
        } else {
            setContentView(R.layout.activity_main)

            // Aplicar la animación al ImageView
            val backgroundImageView = findViewById<ImageView>(R.id.backgroundImageView)
            val fadeInAnimation: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
            backgroundImageView.startAnimation(fadeInAnimation)

            // Redirigir a AlertMessageActivity después de 5 segundos
            handler.postDelayed({
                // Intent para pasar a AlertMessageActivity
                val intent = Intent(this, AlertMessageActivity::class.java)
                // finish() after startActivity drops this screen from the back stack, so Back from
                // AlertMessageActivity does not return here.
                startActivity(intent)
                finish() // Esto cerrará la actividad principal
            }, 5000)
        }
    }

    // Leaving the splash early cancels the timed redirect
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    // Mostrar un diálogo si la app ha expirado
    private fun showBlockedDialog() {
        // Not cancelable, so "Salir" is the only way out, and finishAffinity closes every activity
        // of this task.
        AlertDialog.Builder(this)
            .setTitle("Acceso restringido")
            .setMessage("Esta versión de la aplicación ha expirado. Contacta con el soporte para más información.")
            .setCancelable(false)
            .setPositiveButton("Salir") { _, _ -> finishAffinity() }
            .show()
    }

}
