package com.example.mapuca

import org.json.JSONObject
import org.osmdroid.views.overlay.Marker

/**
 * Reads fields from the JSONObject stored in a marker's relatedObject. Each getter returns null
 * only when relatedObject is not a JSONObject.
 */
class Properties {
    companion object {

        /**
         * @property marker Marcador OSMMap.
         * @param propertyName Atributo a observar en el mapa.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getString(marker: Marker, propertyName: String): String? {
            // optString gives an empty string for a missing key and the text "null" for a JSON
            // null, never Kotlin null.
            return (marker.relatedObject as? JSONObject)?.optString(propertyName)
        }

        /**
         * @property marker Marcador OSMMap.
         * @param propertyName Atributo a observar en el mapa.
         * @return Valor (Int o Null) de la propiedad establecida.
         */
        fun getInt(marker: Marker, propertyName: String): Int? {
            // optInt gives 0 when the key is missing or its value cannot be read as a number.
            return (marker.relatedObject as? JSONObject)?.optInt(propertyName)
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (Int o Null) de la propiedad establecida.
         */
        fun getId(marker: Marker): Int? {
            // A marker without OBJECTID yields 0 rather than null.
            return (marker.relatedObject as? JSONObject)?.optInt("OBJECTID")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getName(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Nombre")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getDescription(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Descripcion")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getCharacter(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Caracter")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getImage(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Imagen")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText1(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_1")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText2(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_2")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText3(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_3")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText4(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_4")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText5(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_5")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText6(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_6")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText7(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_7")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (String o Null) de la propiedad establecida.
         */
        fun getText8(marker: Marker): String? {
            return (marker.relatedObject as? JSONObject)?.optString("Texto_8")
        }

        /**
         * @property marker Marcador OSMMap.
         * @return Valor (Int o Null) de la propiedad establecida.
         */
        fun getZoom(marker: Marker): Int? {
            // A missing zoom yields 0 here, as with getId.
            return (marker.relatedObject as? JSONObject)?.optInt("zoom")
        }

        /**
         * Stores zoom in the marker's JSONObject by changing it in place and replacing any
         * previous zoom.
         */
        fun putZoom(marker: Marker, value: Int) {
            val properties = (marker.relatedObject as? JSONObject)
            properties?.put("zoom", value)
            // When relatedObject is not a JSONObject, this line sets it to null and the zoom value
            // is not stored.
            marker.relatedObject = properties
        }

        /**
         * Collects Texto_1 to Texto_8 in that order and skips those without a usable value. The
         * list may be empty but is never null.
         */
        fun getHistory(marker: Marker): List<String> {
            val history: MutableList<String> = mutableListOf()

            val text1 = getText1(marker)
            // The "null" check drops fields holding JSON null, which optString turns into that
            // literal text, and the empty check drops missing keys. Kotlin null means
            // relatedObject is not a JSONObject.
            if (!text1.isNullOrEmpty() && text1 != "null") {
                history.add(text1)
            }

            val text2 = getText2(marker)
            if (!text2.isNullOrEmpty() && text2 != "null") {
                history.add(text2)
            }

            val text3 = getText3(marker)
            if (!text3.isNullOrEmpty() && text3 != "null") {
                history.add(text3)
            }

            val text4 = getText4(marker)
            if (!text4.isNullOrEmpty() && text4 != "null") {
                history.add(text4)
            }

            val text5 = getText5(marker)
            if (!text5.isNullOrEmpty() && text5 != "null") {
                history.add(text5)
            }

            val text6 = getText6(marker)
            if (!text6.isNullOrEmpty() && text6 != "null") {
                history.add(text6)
            }

            val text7 = getText7(marker)
            if (!text7.isNullOrEmpty() && text7 != "null") {
                history.add(text7)
            }

            val text8 = getText8(marker)
            if (!text8.isNullOrEmpty() && text8 != "null") {
                history.add(text8)
            }

            return history
        }
    }
}
