/*
 * Activation screen: compares the code typed into editActivation with the one DB holds for user 1
 * and picks the next step from the result. An empty entry only shows a toast. A match writes
 * is_registered and updated_at for user 1, opens LoadActivity and finishes this screen. A miss
 * adds one to the attempt counter and keeps the screen open. The link under the form opens
 * RegistrationActivity and leaves this screen on the back stack.
 */
package com.example.mapuca

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ActivationActivity : AppCompatActivity() {

    private lateinit var editActivation: EditText
    private lateinit var buttonActivation: Button
    private lateinit var goToRegistration: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        editActivation = findViewById(R.id.editActivation)
        buttonActivation = findViewById(R.id.buttonActivation)
        goToRegistration = findViewById(R.id.goToRegistration)

        buttonActivation.setOnClickListener {
            // Trimmed, so " 123456 " is checked as 123456.
            val code = editActivation.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(this, "Introduce el código de activación", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val db = DB(this)
            if (db.isCorrect(code, 1)) {
                // Registro completo: en adelante AlertMessageActivity lleva a la carga del mapa
                val values = ContentValues().apply {
                    put("is_registered", "1")
                    put("updated_at", Times.getCurrentDateTime())
                }
                db.update("user", values, "id = ?", arrayOf("1"))
                startActivity(Intent(this, LoadActivity::class.java))
                finish()
            } else {
                // Cada intento fallido cuenta; con 5 AlertMessageActivity pide un código nuevo
                db.incrementMaxRequests(1)
                Toast.makeText(this, "El código de activación no es correcto", Toast.LENGTH_SHORT).show()
            }
        }

        goToRegistration.setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
        }
    }
}
