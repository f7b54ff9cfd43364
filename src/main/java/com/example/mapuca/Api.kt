package com.example.mapuca

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Envía el registro del usuario 1 (correo, historial de actividad...) al servidor del proyecto.
 * La dirección es el recurso de texto api_url.
 */
object Api {
    private const val TAG = "Api"

    fun sendData(context: Context) {
        val user = DB(context).getUser(1) ?: return
        val url = context.getString(context.resources.getIdentifier("api_url", "string", context.packageName))
        val body = JSONObject().apply {
            put("id", user.id)
            put("name", user.name)
            put("email", user.email)
            put("sex", user.sex)
            put("activity", JSONObject(user.activity))
            put("is_registered", user.isRegistered)
            put("created_at", user.createdAt)
            put("updated_at", user.updatedAt)
            put("api", user.api)
        }
        // La petición de red se hace fuera del hilo principal; un fallo solo se registra
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                Log.d(TAG, "sendData: HTTP ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "sendData failed", e)
            }
        }
    }
}
