package com.example.mapuca

import android.content.Context
import android.location.LocationManager

class GPS {
    // Indica si el proveedor de ubicación GPS está activado
    fun isGPSEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
