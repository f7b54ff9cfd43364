/*
 * Mutable record of one user history entry with eight boolean flags and an optional location. When
 * no createdAt is passed, the constructor fills it with the current time.
 */
package com.example.mapuca

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class UserHistory(
    var idPoint: Int = 0,
    var email: String = "",
    var text1: Boolean = false,
    var text2: Boolean = false,
    var text3: Boolean = false,
    var text4: Boolean = false,
    var text5: Boolean = false,
    var text6: Boolean = false,
    var text7: Boolean = false,
    var text8: Boolean = false,
    var userLocation: String? = null,
    var createdAt: String = getCurrentDateTime() // Ta se vrednost doda ob ustvarjanju
){
    // dodamo companion object, ki bo imel funkcijo getCurrentDateTime
    companion object {

        fun getCurrentDateTime(): String {
            // A new formatter is built on each call. It formats in the default time zone with
            // fixed zero-padded fields, so the strings sort in time order.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val currentDateTime = Date()
            return dateFormat.format(currentDateTime)
        }
    }
}
