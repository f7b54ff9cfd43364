/*
 * Formats the current system time as a year-month-day, 24-hour timestamp in the device's default
 * locale and time zone.
 */
package com.example.mapuca

import java.text.SimpleDateFormat
import java.util.Locale

class Times {
    companion object {
        fun getCurrentDateTime(): String {
            // HH is the 24-hour field, so 3 PM prints as 15.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val currentTimeMillis = System.currentTimeMillis()
            return sdf.format(currentTimeMillis)
        }
    }
}
