package com.example.mapuca

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

/**
 * Each public method opens its own connection and closes it before returning, except read(), whose
 * cursor stays tied to the open database.
 */
@Suppress("StaticFieldLeak")
class DB(context: Context) {
    private val dbHelper: DatabaseHelper = DatabaseHelper(context)
    /**
     * Set by every open call, and every method opens before using it, so closeDB never sees it
     * uninitialized.
     */
    private lateinit var db: SQLiteDatabase

    private fun openWritableDB() {
        db = dbHelper.writableDatabase
    }

    private fun openReadableDB() {
        db = dbHelper.readableDatabase
    }

    private fun closeDB() {
        if (db.isOpen) {
            db.close()
        }
    }

    // Create: Insertar un nuevo usuario
    fun create(tableName: String, values: ContentValues): Long {
        openWritableDB()
        val result = db.insert(tableName, null, values)
        closeDB()
        return result
    }

    // Read: Obtener datos y filtrar si es necesario
    fun read(tableName: String, columns: Array<String>, selection: String?, selectionArgs: Array<String>?, orderBy: String?): Cursor {
        openReadableDB()
        // The database is left open because closing it would invalidate the returned cursor, so
        // the caller must close the cursor.
        return db.query(tableName, columns, selection, selectionArgs, null, null, orderBy)
    }

    // Update: Actualizar un usuario existente
    fun update(tableName: String, values: ContentValues, whereClause: String, whereArgs: Array<String>): Int {
        openWritableDB()
        val result = db.update(tableName, values, whereClause, whereArgs)
        closeDB()
        return result
    }

    // UpdateUser: Actualiza la actividad del usuario con id 1
    fun updateUserActivity(newUserActivity: JSONObject) {
        // Only the row with id 1 is read and written; if that row is missing, nothing happens.
        val user = getUser(1) // Obtiene al usuario con id = 1
        // The stored text must be a JSON object holding an "activity" array. The "{}" fallback
        // from getUser has none, so getJSONArray throws JSONException.
        user?.let {
            // Parsear la actividad existente desde un String (JSON) a un objeto JSONObject
            val userActivityJson = JSONObject(user.activity)

            // Asegurarse de que el array sea un JSONArray
            val activityArray = userActivityJson.getJSONArray("activity")

            // Eliminar el último item del array
            if (activityArray.length() > 0) {
                // This replaces the last entry instead of growing the array, so [a, b] becomes [a,
                // new]. An empty array just gets new as its only item.
                activityArray.remove(activityArray.length() - 1)
            }

            // Agregar el nuevo item al final del array
            activityArray.put(newUserActivity)

            // Volver a poner el array actualizado en el objeto JSON
            userActivityJson.put("activity", activityArray)

            // Guardar el JSON actualizado en la columna activity
            val updateValues = ContentValues().apply {
                // The whole object is written back, so other keys stored next to "activity" are
                // kept.
                put(DatabaseHelper.COLUMN_ACTIVITY, userActivityJson.toString()) // Guardamos el JSON completo
            }

            // update opens and closes its own connection; getUser has already closed the one it
            // used.
            update(
                DatabaseHelper.TABLE_USER,
                updateValues,
                "${DatabaseHelper.COLUMN_ID} = ?",
                arrayOf("1")
            )
        }
    }



    // Delete: Eliminar un usuario
    fun delete(tableName: String, whereClause: String, whereArgs: Array<String>): Int {
        openWritableDB()
        val result = db.delete(tableName, whereClause, whereArgs)
        closeDB()
        return result
    }

    // Función para obtener un usuario específico como objeto de la clase User
    fun getUser(id: Int): User? {
        openReadableDB()

        // Realizamos una consulta raw para obtener todos los datos del usuario
        val cursor = db.rawQuery("SELECT * FROM ${DatabaseHelper.TABLE_USER} WHERE ${DatabaseHelper.COLUMN_ID} = ?", arrayOf(id.toString()))

        // Stays null when no row matches the id.
        var user: User? = null

        // Si encontramos el usuario, lo mapeamos al objeto User
        if (cursor.moveToFirst()) {
            // Null text columns become empty strings and a null activity becomes "{}".
            // is_registered and send_mail are true only when the stored value is exactly 1.
            user = User(
                id = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_ID)),
                name = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_NAME)) ?: "",
                email = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_EMAIL)) ?: "",
                sex = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SEX)) ?: "",
                activity = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_ACTIVITY)) ?: "{}",  // Asignamos un JSON vacío si no hay datos
                isRegistered = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_IS_REGISTERED)) == 1,
                updatedAt = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_UPDATED_AT)) ?: "",
                createdAt = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CREATED_AT)) ?: "",
                code = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CODE)),
                // Mapear el campo `api`
                api = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_API)) ?: "",
                maxRequests = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_MAX_REQUESTS)),
                sendMail = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SEND_MAIL)) == 1

            )
        }

        // The cursor is closed before the database so it never outlives the connection.
        cursor.close()
        closeDB()

        return user
    }


    // Función para verificar si un usuario existe (por su id)
    fun userExists(id: Int): Boolean {
        var exists = false
        openReadableDB()

        // Consulta SQL para verificar si el usuario existe
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM ${DatabaseHelper.TABLE_USER} WHERE ${DatabaseHelper.COLUMN_ID} = ?",
            arrayOf(id.toString())
        )

        // Si la cuenta es mayor que 0, entonces el usuario existe
        if (cursor.moveToFirst()) {
            // COUNT(*) yields one row even with no match, holding 0 in that case.
            exists = cursor.getInt(0) > 0
        }

        cursor.close()
        closeDB()

        return exists
    }

    // Función para verificar si un usuario está registrado usando un cursor
    fun isUserRegistered(id: Int): Boolean {
        // False both for an unregistered user and when no row has this id.
        var isRegistered = false

        // Abrir la base de datos en modo lectura
        openReadableDB()

        // Realizar una consulta a la base de datos para verificar si el usuario está registrado
        val cursor = db.rawQuery(
            "SELECT ${DatabaseHelper.COLUMN_IS_REGISTERED} FROM ${DatabaseHelper.TABLE_USER} WHERE ${DatabaseHelper.COLUMN_ID} = ?",
            arrayOf(id.toString())
        )

        // Verificar si el cursor tiene resultados
        if (cursor.moveToFirst()) {
            // Obtener el valor de la columna 'is_registered' y convertirlo a Boolean
            isRegistered = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_IS_REGISTERED)) == 1
        }

        // Cerrar el cursor para evitar fugas de memoria
        cursor.close()
        closeDB()

        return isRegistered
    }

    // Incrementar max_requests en 1 para un usuario específico
    fun incrementMaxRequests(id: Int): Boolean {
        // False when no row has this id or the update changed no rows.
        var result = false
        // The writable connection is opened first because the same connection does both the read
        // and the update.
        openWritableDB()

        // Obtener el valor actual de max_requests
        val cursor = db.rawQuery(
            "SELECT ${DatabaseHelper.COLUMN_MAX_REQUESTS} FROM ${DatabaseHelper.TABLE_USER} WHERE ${DatabaseHelper.COLUMN_ID} = ?",
            arrayOf(id.toString())
        )

        if (cursor.moveToFirst()) {
            val currentMaxRequests = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_MAX_REQUESTS))
            // Closed as soon as the value is read, before the update runs.
            cursor.close()

            // Incrementar el valor de max_requests
            val newMaxRequests = currentMaxRequests + 1
            // For example, a stored 1 (the column default) becomes 2.
            val values = ContentValues().apply {
                put(DatabaseHelper.COLUMN_MAX_REQUESTS, newMaxRequests)
            }

            val rowsAffected = db.update(
                DatabaseHelper.TABLE_USER,
                values,
                "${DatabaseHelper.COLUMN_ID} = ?",
                arrayOf(id.toString())
            )
            result = rowsAffected > 0
        }

        closeDB()
        return result
    }

    // Obtener el valor actual de max_requests para un usuario
    fun getMaxRequests(id: Int): Int? {
        // Null means no row has this id; a matching row always yields an Int.
        var maxRequests: Int? = null
        openReadableDB()

        val cursor = db.rawQuery(
            "SELECT ${DatabaseHelper.COLUMN_MAX_REQUESTS} FROM ${DatabaseHelper.TABLE_USER} WHERE ${DatabaseHelper.COLUMN_ID} = ?",
            arrayOf(id.toString())
        )

        if (cursor.moveToFirst()) {
            maxRequests = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_MAX_REQUESTS))
            cursor.close()
        }

        closeDB()
        return maxRequests
    }

    fun isSendMailEnabledForUser(id: Int): Boolean {
        openReadableDB()
        val query = "SELECT ${DatabaseHelper.COLUMN_SEND_MAIL} FROM ${DatabaseHelper.TABLE_USER} WHERE ${DatabaseHelper.COLUMN_ID} = ?"

        val cursor = db.rawQuery(query, arrayOf(id.toString()))

        var sendMailEnabled = false
        // Any stored value other than 1, such as 2, reads as false.
        if (cursor.moveToFirst()) {
            // Obtenemos el valor de la columna 'send_mail'
            val sendMailValue = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SEND_MAIL))
            sendMailEnabled = sendMailValue == 1 // Asumimos que 1 es verdadero y 0 es falso
        }

        cursor.close()
        db.close()

        return sendMailEnabled
    }

    /**
     * code is an INTEGER column, so it is read back as decimal text: a stored 123 matches "123"
     * but not "0123" or " 123". A NULL code never matches.
     */
    fun isCorrect(codeToCheck: String, userId: Int): Boolean {
        openReadableDB()

        // Consultamos la columna 'code' del usuario con el id dado
        val cursor = db.rawQuery(
            "SELECT ${DatabaseHelper.COLUMN_CODE} FROM ${DatabaseHelper.TABLE_USER} WHERE ${DatabaseHelper.COLUMN_ID} = ?",
            arrayOf(userId.toString())
        )

        // Also false when no row has this userId.
        var isCorrect = false
        if (cursor.moveToFirst()) {
            // Obtenemos el valor del código de la base de datos
            val codeFromDB = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CODE))

            // Comparamos con el código proporcionado (manejando posibles nulos)
            isCorrect = codeFromDB == codeToCheck
        }

        cursor.close()
        closeDB()

        return isCorrect
    }
}
