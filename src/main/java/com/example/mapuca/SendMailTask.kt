package com.example.mapuca

import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends an HTML email through Gmail's SMTP server, or through the server named by the system
 * properties mapuca.smtp.host and mapuca.smtp.port. Returns true only when Transport.send completes
 * without throwing.
 */
suspend fun sendEmail(email: String, subject: String, message: String): Boolean {
    // Transport.send blocks on network I/O, so the work runs on the IO dispatcher and callers may
    // suspend from the main thread.
    return withContext(Dispatchers.IO) {
        try {
            // Configurar las propiedades de la sesión de correo
            val props = java.util.Properties().apply {
                put("mail.smtp.host", System.getProperty("mapuca.smtp.host", "smtp.gmail.com")) /** Servidor SMTP de Gmail **/
                put("mail.smtp.port", System.getProperty("mapuca.smtp.port", "587")) /** Puerto SMTP de Gmail **/
                put("mail.smtp.auth", "true")
                // With STARTTLS, the connection on port 587 starts plain and is upgraded to TLS
                // before authenticating.
                put("mail.smtp.starttls.enable", "true")
            }

            /** Crear una sesión de correo con autenticación **/
            val session = Session.getInstance(props, object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    return PasswordAuthentication("correo@mail.com", "")
                }
            })

            /** Crear un mensaje de correo **/
            val mimeMessage = MimeMessage(session).apply {
                setFrom(InternetAddress("correo@mail.com")) /** Dirección de correo del remitente **/
                setRecipient(Message.RecipientType.TO, InternetAddress(email)) /** Dirección de correo del destinatario **/
                setSubject(subject) /** Asunto del correo **/
                setContent(message, "text/html; charset=UTF-8") /** Contenido del correo en HTML **/
            }

            /** Enviar el correo **/
            Transport.send(mimeMessage)
            true /** Retornar true si el envío fue exitoso **/
        } catch (e: Exception) {
            // Every failure, including a malformed address, is reported only as false plus the
            // printed stack trace.
            e.printStackTrace()
            false /** Retornar false si ocurrió un error al enviar el correo **/
        }
    }
}
