/*
 * Shows a loading screen while three GeoJSON assets are read on a worker thread, then hands the
 * results to MapActivity through GeoJsonDataHolder and closes itself.
 */
package com.example.mapuca

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class LoadActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_load)

        val geoJsonLoader = GeoJsonLoader()
        loadGeoJsonData(geoJsonLoader)
    }

    private fun loadGeoJsonData(geoJsonLoader: GeoJsonLoader) {
        // Cargar los datos en un hilo separado
        val loadingThread = Thread {
            val markersFeatures = geoJsonLoader.getMarkersFeatures(this, "Puntos_interes.geojson")
            val polygonsFeatures = geoJsonLoader.getPolygonsFeatures(this, "Rutas.geojson")
            val polygons2Features = geoJsonLoader.getPolygons2Features(this, "Rutas_Buffer.geojson")

            // Una vez cargados los datos, vuelve al hilo principal para iniciar MapActivity
            runOnUiThread {
                // The holder is filled before startActivity, so MapActivity can read the parsed
                // features as soon as it starts.
                GeoJsonDataHolder.markersFeatures = markersFeatures
                GeoJsonDataHolder.polygonsFeatures = polygonsFeatures
                GeoJsonDataHolder.polygons2Features = polygons2Features

                val intent = Intent(this, MapActivity::class.java)
                startActivity(intent)
                // finish removes this screen from the back stack, so Back from the map does not
                // return here.
                finish()
            }
        }
        loadingThread.start()
    }
}
