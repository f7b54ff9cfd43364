package com.example.mapuca

import java.util.Calendar

/**
 * Provides functionality to determine if the application should be blocked based on the current date.
 * The blocking logic ensures the app remains accessible until a specific deadline (June 15, 2025).
 */
class AppBlocker {

    companion object {
        /**
         * Both the month limit and Calendar.MONTH are zero-based, so the comparison matches
         * without an offset.
         */
        private const val YEAR_LIMIT = 2025 // Target year for blocking
        private const val MONTH_LIMIT = Calendar.JUNE // Target month for blocking (June is zero-based in Calendar)
        private const val DAY_LIMIT = 15 // Target day for blocking

        /**
         * Determines if the app is blocked based on the current system date.
         * The app is blocked if the current date is after June 15, 2025.
         *
         * @return True if the app should be blocked, false otherwise.
         */
        fun isAppBlocked(): Boolean {
            // Get the current system date
            val calendar: Calendar = Calendar.getInstance()
            val currentYear: Int = calendar.get(Calendar.YEAR)
            val currentMonth: Int = calendar.get(Calendar.MONTH)
            val currentDay: Int = calendar.get(Calendar.DAY_OF_MONTH)

            // Check if the current date is after the limit
            return currentYear > YEAR_LIMIT || // App blocked in future years
                    (currentYear == YEAR_LIMIT && currentMonth > MONTH_LIMIT) || // App blocked after June
                    (currentYear == YEAR_LIMIT && currentMonth == MONTH_LIMIT && currentDay > DAY_LIMIT) // App blocked after June 15
        }
    }
}
