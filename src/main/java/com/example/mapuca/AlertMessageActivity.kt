package com.example.mapuca

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class AlertMessageActivity : AppCompatActivity() {

    private lateinit var acceptButton: Button //Declaración variable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_message)

        // Inicializar botón
        acceptButton = findViewById(R.id.acceptButton)

        // Each tap makes sure user row 1 exists, then sends the user to exactly one screen and
        // finishes this one.
        acceptButton.setOnClickListener{
            // Bases de datos
            val dbHelper = DatabaseHelper(this)
            // Establecer base de datos
            val db = DB(this)
            // Verifica si existen registros en la tabla user, en caso de que no, se crea un nuevo registro si existe se continua
            if (!db.userExists(1)) {
                // Crear un ContentValues para el registro
                val values = ContentValues().apply {
                    // The row is keyed by the fixed id 1, so at most one user row is ever created
                    // here. The flags start at "0" so a new user falls into the first registration
                    // branch below.
                    put("id", "1")
                    put("is_registered", "0")
                    put("send_mail", "0")
                    put("created_at", Times.getCurrentDateTime())
                    // The activity history starts as an empty JSON array under the "activity" key.
                    put("activity", "{\"activity\":[]}")
                }
                // Creamos el registro de un nuevo usuario con las reglas por defecto
                db.create("user",values)
            }
            // En la tabla usuario de define campo is_registered como bandera de registro completo
            val existsRegistered = db.isUserRegistered(1)
            // En la tabla usuario se define campo send_mail como bandera de envío de correo
            val existsRequest = db.isSendMailEnabledForUser(1)
            // En la tabla usuario se define campo max_requests como reglas de acción y calculo
            val maximunRequests = db.getMaxRequests(1)
            // Verificación si no existe registro y tampoco existe petición en la solicitud
            if(!existsRegistered && !existsRequest) {
                // Permite acceder al fomulario de registro por primera vez
                val intent = Intent(this, RegistrationActivity::class.java)
                startActivity(intent)
                // finish() removes this screen from the back stack, so Back cannot return here.
                // The same holds for every branch below.
                finish() // Finaliza la actividad actual para evitar regresar
            } else if(!existsRegistered && existsRequest ){ // En caso de que no exista registro, pero sí la solicitud de correo
                // Verificación de intentos de validación de correo existencia
                if(maximunRequests == 5){ // Actualiza los maximos de envio de correo electronico para actualizar registro
                    // Clearing send_mail makes the next tap take the first registration branch
                    // again. max_requests goes back to 1.
                    val values = ContentValues().apply {
                        put("send_mail", "0") // Actualiza para poder acceder a la vista del registro para completar registro
                        put("max_requests", "1") // Actualiza el limite del valor por defecto para solicitar nuevamente envio del correo eletronico
                    }
                    db.update("user", values, "id = ?", arrayOf("1")) //Actualiza fila de id=1 en la tabla usuario

                    // Permite acceder al fomulario de registro por primera vez
                    val intent = Intent(this, RegistrationActivity::class.java)
                    startActivity(intent)
                    finish() // Finaliza la actividad actual para evitar regresar
                } else{ // En este caso se accede a la vista de activación
                    // Se solicita accesar a la vista de activación
                    val intent = Intent(this, ActivationActivity::class.java)
                    startActivity(intent)
                    finish() // Finaliza la actividad actual para evitar regresar
                }
            }else{
                // Función para acceder a la vista de carga
                val intent = Intent(this, LoadActivity::class.java)
                startActivity(intent)
                finish() // Finaliza la actividad actual para evitar regresar
            }
        }
    }
}
