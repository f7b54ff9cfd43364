/*
 * Shares three mutable feature arrays process-wide; each starts as an empty JSONArray.
 */
package com.example.mapuca

import org.json.JSONArray

object GeoJsonDataHolder {
    var markersFeatures: JSONArray = JSONArray()
    var polygonsFeatures: JSONArray = JSONArray()
    var polygons2Features: JSONArray = JSONArray()
}
