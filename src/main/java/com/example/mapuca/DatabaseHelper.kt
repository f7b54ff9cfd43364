package com.example.mapuca

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * A schema change needs a higher DATABASE_VERSION, the new column in onCreate and a matching step
 * in onUpgrade.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        private const val DATABASE_NAME = "mapuca_db"
        /**
         * Fresh installs get every column from onCreate; existing installs reach this version only
         * through onUpgrade.
         */
        private const val DATABASE_VERSION = 5

        // Nombre de la tabla y columnas
        const val TABLE_USER = "user"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME = "name"
        const val COLUMN_EMAIL = "email"
        const val COLUMN_SEX = "sex"
        const val COLUMN_ACTIVITY = "activity"
        const val COLUMN_IS_REGISTERED = "is_registered" // Columna para saber si el usuario está registrado
        const val COLUMN_UPDATED_AT = "updated_at" // Timestamp de la última actualización
        const val COLUMN_CREATED_AT = "created_at" // Timestamp de creación
        const val COLUMN_CODE = "code" // Columna para el código
        const val COLUMN_API = "api" // Columna para la clave de API
        const val COLUMN_MAX_REQUESTS = "max_requests" // Columna para contar las solicitudes
        const val COLUMN_SEND_MAIL = "send_mail" // Columna para indicar si se envió un correo
    }

    // Crear la tabla en la base de datos
    override fun onCreate(db: SQLiteDatabase) {
        // SQL para crear la tabla de usuarios
        val CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_USER ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_NAME TEXT, $COLUMN_EMAIL TEXT, $COLUMN_SEX TEXT, $COLUMN_ACTIVITY TEXT DEFAULT NULL, $COLUMN_IS_REGISTERED INTEGER DEFAULT 0, $COLUMN_UPDATED_AT TEXT DEFAULT NULL, $COLUMN_CREATED_AT TEXT DEFAULT NULL, $COLUMN_CODE INTEGER DEFAULT NULL, $COLUMN_API TEXT DEFAULT NULL, $COLUMN_MAX_REQUESTS INTEGER DEFAULT 1, $COLUMN_SEND_MAIL INTEGER DEFAULT 0)"
        // IF NOT EXISTS keeps this from failing when the table is already there.
        db.execSQL(CREATE_USER_TABLE)
    }

    /**
     * The steps add up and run in order. From version 1 all four columns are added; from version 3
     * only send_mail and api are. Existing rows take each column's DEFAULT.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_USER ADD COLUMN $COLUMN_CODE INTEGER DEFAULT NULL")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE $TABLE_USER ADD COLUMN $COLUMN_MAX_REQUESTS INTEGER DEFAULT 1")
        }
        // Upgrade para versión 4 (añadir columna send_mail)
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE $TABLE_USER ADD COLUMN $COLUMN_SEND_MAIL INTEGER DEFAULT 0")
        }
        // Upgrade para versión 5 (añadir columna api)
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE $TABLE_USER ADD COLUMN $COLUMN_API TEXT DEFAULT NULL")
        }
    }

    // Función para eliminar todos los usuarios
    fun delUsers() {
        // Removes the rows only; the table and its schema stay.
        val db = writableDatabase
        db.execSQL("DELETE FROM $TABLE_USER")
    }

    // Función para verificar si el id 1 existe y, si no, agregarlo; si existe, actualizar los campos
    fun checkAndUpdateUser() {
        val db = writableDatabase
        // Row 1 is the single row that the fixed-id methods in DB read and write.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_USER WHERE $COLUMN_ID = 1", null)

        if (cursor.moveToFirst()) {
            // For an existing row only the flags and the request counter are reset; name, email,
            // activity and code are kept.
            val contentValues = ContentValues().apply {
                put(COLUMN_IS_REGISTERED, 0)
                put(COLUMN_SEND_MAIL, 0)
                put(COLUMN_MAX_REQUESTS, 1)
            }
            db.update(TABLE_USER, contentValues, "$COLUMN_ID = ?", arrayOf("1"))
        } else {
            val contentValues = ContentValues().apply {
                // The id is set explicitly so that AUTOINCREMENT does not assign a different
                // value.
                put(COLUMN_ID, 1)
                put(COLUMN_NAME, "Default Name")
                put(COLUMN_EMAIL, "default@example.com")
                put(COLUMN_SEX, "Unknown")
                put(COLUMN_IS_REGISTERED, 0)
                // Creation time is stored as epoch milliseconds in text form.
                put(COLUMN_CREATED_AT, System.currentTimeMillis().toString())
                put(COLUMN_MAX_REQUESTS, 1)
                put(COLUMN_SEND_MAIL, 0)
            }
            db.insert(TABLE_USER, null, contentValues)
        }
        cursor.close()
        db.close()
    }
}
