/*
 * Registration screen. After checking that the typed address is present and well formed, it
 * creates a random six-digit code and stores the address, code and updated_at on user 1 through
 * DB. It then mails the code with sendEmail. Only a successful send sets send_mail, opens
 * ActivationActivity and finishes this screen. A failed send enables the button again and shows a
 * toast asking for a retry. The lower link opens ActivationActivity directly for a user who
 * already has a code.
 */
package com.example.mapuca

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.random.Random

class RegistrationActivity : AppCompatActivity() {

    private lateinit var editTextEmail: EditText
    private lateinit var buttonRegister: Button
    private lateinit var goToActivationCode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        editTextEmail = findViewById(R.id.editTextEmail)
        buttonRegister = findViewById(R.id.buttonRegister)
        goToActivationCode = findViewById(R.id.goToActivationCode)

        buttonRegister.setOnClickListener {
            val email = editTextEmail.text.toString().trim()
            // Sin un correo válido no se guarda ni se envía nada
            if (email.isEmpty()) {
                Toast.makeText(this, "Introduce tu correo electrónico", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, "El correo electrónico no es válido", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Código numérico de activación de 6 cifras, guardado con el correo en el usuario 1
            val code = Random.nextInt(100000, 1000000)
            val db = DB(this)
            val values = ContentValues().apply {
                put("email", email)
                put("code", code)
                put("updated_at", Times.getCurrentDateTime())
            }
            // Written before the mail is sent, so a failed send still leaves the new code stored,
            // and each tap replaces the previous code.
            db.update("user", values, "id = ?", arrayOf("1"))

            // Disabled while the send runs, so a second tap cannot start another send; only the
            // failure branch enables it again.
            buttonRegister.isEnabled = false
            // Runs on the main dispatcher because the result touches views and starts an activity.
            CoroutineScope(Dispatchers.Main).launch {
                val sent = sendEmail(
                    email,
                    "Código de activación",
                    "<p>Tu código de activación es: <b>$code</b></p>"
                )
                if (sent) {
                    // Bandera de correo enviado: AlertMessageActivity llevará a la activación
                    db.update("user", ContentValues().apply { put("send_mail", "1") }, "id = ?", arrayOf("1"))
                    startActivity(Intent(this@RegistrationActivity, ActivationActivity::class.java))
                    finish()
                } else {
                    buttonRegister.isEnabled = true
                    Toast.makeText(this@RegistrationActivity, "No se pudo enviar el correo, inténtalo de nuevo", Toast.LENGTH_LONG).show()
                }
            }
        }

        goToActivationCode.setOnClickListener {
            startActivity(Intent(this, ActivationActivity::class.java))
        }
    }
}
