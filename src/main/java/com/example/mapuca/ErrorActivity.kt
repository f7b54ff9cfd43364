/*
 * Shows the error layout with a location icon beside infoMessage2, and sends the user back to
 * LoadActivity, closing itself, when the back button is pressed.
 */
package com.example.mapuca

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

@Suppress("StaticFieldLeak")
class ErrorActivity : AppCompatActivity() {

    private lateinit var backButton: Button
    private lateinit var infoMessage2: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        infoMessage2 = findViewById(R.id.infoMessage2)
        backButton = findViewById(R.id.backButton)

        val ubicationDrawable = ContextCompat.getDrawable(this, R.drawable.ubication)?.apply {
            // setCompoundDrawables draws the icon only within its own bounds, so this sets a 50x50
            // size.
            setBounds(0, 0, 50, 50)  // Ajustar el tamaño del ícono
        }
        infoMessage2.setCompoundDrawables(ubicationDrawable, null, null, null)

        // Configura el botón para regresar a LoadActivity
        backButton.setOnClickListener {
            val intent = Intent(this, LoadActivity::class.java)
            startActivity(intent)
            // Finishing drops this screen from the back stack, so Back does not return here.
            finish()
        }
    }
}
