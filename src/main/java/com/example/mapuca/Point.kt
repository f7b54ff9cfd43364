/*
 * Hooks one osmdroid marker into a MapView so its icon tracks the zoom level and a tap on it opens
 * an information panel and logs the visit. create_point registers a scroll listener and a tap
 * overlay for the marker. The scroll listener debounces events through a main-looper Handler and
 * then calls refresh_marker, which stores the zoom on the marker through Properties and rescales
 * both the category icon and any pin in the shared pinList at the same position. The tap handler
 * uses calculateDistance against a zoom-dependent radius, adds a pin, fills the panel from
 * Properties and appends a JSON entry to the activity text of the user fetched with id 1. Later
 * "read" flags are written as history pages are turned. The history field is shared between the
 * tap handler and its button callbacks, so it holds the texts of the most recent tap.
 */
package com.example.mapuca

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import org.json.JSONObject
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Point {
    companion object {
        /**
         * Lives in the companion object, so every Point instance shares it: a pin added by one
         * marker's tap handler is seen by every other marker's duplicate check and by
         * refresh_marker. Pins are matched only by exact position equality.
         */
        var pinList: MutableList<Marker> = mutableListOf()
    }

    /**
     * The refresh waiting on the handler; onScroll removes it before posting a new one, so a burst
     * of scroll events leaves a single refresh that runs 500 ms after the last event.
     */
    private var zoomStoppedRunnable: Runnable? = null
    private var lastExecutionTime: Long = 0
    /**
     * Bound to the main looper, so the delayed refresh and the delayed panel close both touch the
     * map and views on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    private var lastZoomLevel = -1
    /**
     * Used as the throttle window in onScroll and as the delay before the posted refresh runs.
     */
    private val ZOOM_UPDATE_DELAY: Long = 500
    /**
     * Replaced on every tap with a fresh copy of the tapped marker's history texts; the paging
     * listener reads it by index when the button is clicked, not when the tap happens.
     */
    var history: MutableList<String> = mutableListOf()
    /**
     * Call once per marker; each call adds another MapListener and another MapEventsOverlay to the
     * same map, so every scroll and every tap is seen by one listener per registered marker.
     */
    fun create_point(context: Context, map: MapView, marker: Marker){
        // Replaces the default marker click behaviour with a no-op that reports the click as
        // handled, so selecting a marker only goes through the tap overlay added below.
        marker.setOnMarkerClickListener { _, _ -> true }
        map.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent): Boolean {
                // Cancelling first keeps at most one pending refresh per marker.
                zoomStoppedRunnable?.let { handler.removeCallbacks(it) }
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastExecutionTime < ZOOM_UPDATE_DELAY) {
                    return true
                }
                // The zoom is read when the runnable runs, not when it is scheduled, so it
                // reflects where the user stopped. It refreshes only while the marker is inside
                // the visible bounding box and its stored zoom differs. Example: stored 14 and
                // current 15 refreshes; a pure pan at 14 does nothing.
                zoomStoppedRunnable = Runnable {
                    val currentZoomLevel = map.zoomLevelDouble.toInt()
                    val markerPosition = marker.position
                    val markerZoom = Properties.getZoom(marker)
                    val boundingBox = map.boundingBox
                    if (boundingBox.contains(markerPosition)) {
                        if (markerZoom == null || markerZoom != currentZoomLevel) {
                            refresh_marker(context, map, marker, currentZoomLevel)
                        }
                    }
                }
                zoomStoppedRunnable?.let { handler.postDelayed(it, ZOOM_UPDATE_DELAY) }

                return true
            }

            // Zoom events are consumed without work; resizing only happens on the scroll path.
            override fun onZoom(event: ZoomEvent): Boolean {
                return true
            }
        })

        val mapEventsReceiver = object : MapEventsReceiver {
            // Returns true only when this marker is enabled and the tap lies within the radius for
            // the current whole-number zoom; otherwise it returns false and the tap is not handled
            // here.
            override fun singleTapConfirmedHelper(geoPoint: GeoPoint): Boolean {
                val currentZoomLevel = map.zoomLevelDouble.toInt()
                // Tap radius in metres shrinks as the zoom grows. Example: zoom 15 allows 200 m,
                // zoom 18 allows 30 m, and any zoom outside 11 to 18 uses 15 m.
                val maxDistance = when (currentZoomLevel) {
                    11 -> 750.0
                    12 -> 650.0
                    13 -> 500.0
                    14 -> 350.0
                    15 -> 200.0
                    16 -> 120.0
                    17 -> 60.0
                    18 -> 30.0
                    else -> 15.0
                }
                // Only this overlay's own marker is compared, so whenever the distance is inside
                // the radius it becomes the closest. Example: a tap 180 m away selects it at zoom
                // 15 but not at zoom 16, whose radius is 120 m.
                var closestMarker: Marker? = null
                var closestDistance = Double.MAX_VALUE

                val distance = calculateDistance(geoPoint.latitude, geoPoint.longitude, marker.position.latitude, marker.position.longitude)
                if (distance <= maxDistance && distance < closestDistance) {
                    closestDistance = distance
                    closestMarker = marker

                }
                // A disabled marker in range falls through to return false, just like an
                // out-of-range tap.
                closestMarker?.let { closest ->
                    if (closest.isEnabled) {
                        val location = closest.position
                        var pinExists = false
                        // Checks all pins from every Point instance, so tapping the same spot
                        // twice, or two markers at one position, keeps a single pin.
                        for (thePin in pinList) {
                            if (thePin.position == location) {
                                pinExists = true
                            }
                        }
                        if (!pinExists) {
                            // The pin side is 128 pixels times GeoJsonLoader.markerSize,
                            // truncated. Example: a markerSize of 0.6 gives 76 px.
                            val pin = Marker(map)
                            val originalDrawable = BitmapFactory.decodeResource(context.resources, R.drawable.pin)
                            val size = (128 * GeoJsonLoader.markerSize).toInt()
                            val resizedBitmap = Bitmap.createScaledBitmap(originalDrawable, size, size, false)
                            val pinIcon = BitmapDrawable(context.resources, resizedBitmap)
                            pin.position = location
                            pin.icon = pinIcon
                            map.overlays.add(pin)
                            // Registered in the shared list so refresh_marker can swap its icon
                            // when the zoom changes.
                            pinList.add(pin)
                            pin.setOnMarkerClickListener { _, _ -> true }
                        }

                        // If the context is not an Activity, every lookup below yields null and
                        // the panel, logging and history steps are skipped, while the pin and the
                        // recentring still happen.
                        val activity = context as? Activity
                        val toggleLegendButton = activity?.findViewById<Button>(R.id.toggleLegendButton)
                        // These two buttons stay disabled while a panel is open; only the close
                        // buttons of the information and history panels re-enable them.
                        toggleLegendButton?.isEnabled = false
                        val infoButton = activity?.findViewById<ImageView>(R.id.infoButton)
                        infoButton?.isEnabled = false

                        val location2 = GeoPoint(
                            closest.position.latitude,
                            closest.position.longitude
                        )

                        // Recentring on the marker keeps the selected point in view under the
                        // panel.
                        map.controller.setCenter(location2)

                        val pointInfoLayout = activity?.findViewById<LinearLayout>(R.id.pointInformation)

                        pointInfoLayout?.let { layout ->
                            var userHistory = UserHistory()
                            // With no id the panel is hidden, yet the code below still runs,
                            // including the database write.
                            var idPoint = Properties.getId(marker)
                            val userLocation = LocationServiceBackground.userLocation
                            userHistory.userLocation = userLocation
                            if (idPoint != null){
                                userHistory.idPoint = idPoint
                                layout.visibility = View.VISIBLE
                            } else {
                                layout.visibility = View.GONE
                            }

                            val db = DB(context)
                            // When no user comes back for id 1, the else branch at the end
                            // finishes the activity.
                            val user = db.getUser(1)
                            if (user != null) {

                                val email = user.email
                                userHistory.email = email

                                val userActivity = user.activity
                                // org.json throws JSONException if the stored text is not a JSON
                                // object or has no "activity" array, and nothing here catches it.
                                val userActivityJson = JSONObject(userActivity)

                                val activityArray = userActivityJson.getJSONArray("activity")

                                // Snapshot of every UserHistory field at tap time. The same object
                                // is later mutated as text flags become true and is then passed to
                                // db.updateUserActivity.
                                val userHistoryJson = JSONObject()
                                userHistoryJson.put("idPoint", userHistory.idPoint)
                                userHistoryJson.put("email", userHistory.email)
                                userHistoryJson.put("text1", userHistory.text1)
                                userHistoryJson.put("text2", userHistory.text2)
                                userHistoryJson.put("text3", userHistory.text3)
                                userHistoryJson.put("text4", userHistory.text4)
                                userHistoryJson.put("text5", userHistory.text5)
                                userHistoryJson.put("text6", userHistory.text6)
                                userHistoryJson.put("text7", userHistory.text7)
                                userHistoryJson.put("text8", userHistory.text8)
                                userHistoryJson.put("userLocation", userHistory.userLocation)
                                userHistoryJson.put("createdAt", userHistory.createdAt)

                                // A new entry is appended on every tap, so repeated visits to one
                                // point add repeated entries.
                                activityArray.put(userHistoryJson)
                                userActivityJson.put("activity", activityArray)

                                val values = ContentValues().apply {
                                    put("activity", userActivityJson.toString())
                                }

                                // Writes the whole activity JSON back as a string for row id 1 of
                                // table "user".
                                db.update("user", values, "id = ?", arrayOf("1"))

                                val pointName = layout.findViewById<TextView>(R.id.pointName)
                                val pointDescription = layout.findViewById<TextView>(R.id.pointDescription)
                                val pointCharacter = layout.findViewById<TextView>(R.id.pointCharacter)
                                val pointImage = layout.findViewById<PhotoView>(R.id.pointImage)
                                val moreInfoButton = layout.findViewById<Button>(R.id.morePointInformation)
                                // Cleared here and given its label below only when the marker has
                                // history texts.
                                moreInfoButton.text = ""
                                val closeButton = layout.findViewById<Button>(R.id.closePointInformation)
                                // findViewById on the layout returns the layout itself when the id
                                // matches, so this hides the same panel. Hiding runs 100 ms later
                                // through the handler, together with re-enabling the buttons
                                // disabled above.
                                closeButton.setOnClickListener {
                                    val pointInformationLayout = layout.findViewById<LinearLayout>(R.id.pointInformation)
                                    val runnable = object : Runnable {
                                        override fun run() {
                                            pointInformationLayout.visibility = View.GONE
                                            toggleLegendButton?.isEnabled = true
                                            infoButton?.isEnabled = true
                                        }
                                    }
                                    handler.postDelayed(runnable, 100)
                                }

                                // A copy taken per tap, so later changes to the list do not reach
                                // the marker's stored data.
                                history = Properties.getHistory(marker).toMutableList()
                                if (history.isNotEmpty()){
                                    moreInfoButton.isEnabled = true
                                    moreInfoButton.visibility = View.VISIBLE
                                    moreInfoButton.text = "Continuar leyendo..."
                                } else {
                                    moreInfoButton.isEnabled = false
                                    moreInfoButton.visibility = View.GONE
                                }

                                pointName.text = Properties.getName(marker)
                                pointDescription.text = Properties.getDescription(marker)
                                pointCharacter.text = Properties.getCharacter(marker)
                                val imageName = Properties.getImage(marker)
                                // Both a null and the literal text "null" from Properties mean the
                                // marker has no image.
                                if (imageName != null && imageName != "null"){
                                    pointImage.visibility = View.VISIBLE
                                    // getIdentifier returns 0 when no drawable has that name; the
                                    // PhotoView then stays visible with whatever image it already
                                    // showed.
                                    val imageResId = context.resources.getIdentifier(
                                        imageName, "drawable", context.packageName
                                    )
                                    if (imageResId != 0) {
                                        pointImage.setImageResource(imageResId)
                                    }
                                } else {
                                    pointImage.visibility = View.GONE
                                }

                                // HISTORY

                                val pointHistoryLayout = activity?.findViewById<LinearLayout>(R.id.pointHistory)
                                // The history panel starts hidden on every tap, so it only appears
                                // through the button below.
                                pointHistoryLayout?.visibility = View.GONE

                                // Swaps the information panel for the history panel. Each click
                                // installs a new paging listener, so reopening history restarts
                                // paging at the second text.
                                moreInfoButton.setOnClickListener {
                                    pointHistoryLayout?.let { layout2 ->
                                        layout2.visibility = View.VISIBLE
                                        layout.visibility = View.GONE
                                        val pointName = layout2.findViewById<TextView>(R.id.pointNameHistory)
                                        pointName.text = Properties.getName(marker)
                                        val closeButton = layout2.findViewById<Button>(R.id.closePointHistory)
                                        val moreInfoButton = layout2.findViewById<Button>(R.id.morePointHistory)
                                        moreInfoButton.isEnabled = true
                                        val pointImage = layout2.findViewById<PhotoView>(R.id.pointImageHistory)
                                        closeButton.setOnClickListener{
                                            layout2.visibility = View.GONE
                                            toggleLegendButton?.isEnabled = true
                                            infoButton?.isEnabled = true
                                        }
                                        if (imageName != null && imageName != "null"){
                                            pointImage.visibility = View.VISIBLE
                                            val imageResId = context.resources.getIdentifier(
                                                imageName, "drawable", context.packageName
                                            )
                                            if (imageResId != 0) {
                                                pointImage.setImageResource(imageResId)
                                            }

                                        } else {
                                            pointImage.visibility = View.GONE
                                        }
                                        // The paging button only appears when there is more than
                                        // the first text to show.
                                        if (history.size > 1){
                                            moreInfoButton.isEnabled = true
                                            moreInfoButton.visibility = View.VISIBLE
                                        } else {
                                            moreInfoButton.isEnabled = false
                                            moreInfoButton.visibility = View.GONE
                                        }
                                        val pointHistory = layout2.findViewById<TextView>(R.id.pointTextHistory)
                                        // Showing the first text marks text1 as read in both the
                                        // object and its JSON, which is then handed to
                                        // db.updateUserActivity.
                                        var sentence = history[0]
                                        pointHistory.text = sentence
                                        userHistory.text1 = true
                                        userHistoryJson.put("text1", true)
                                        db.updateUserActivity(userHistoryJson)

                                        // Index of the next text to show, captured by the paging
                                        // listener and advanced after each click.
                                        var i=1
                                        moreInfoButton.setOnClickListener {
                                            pointHistory.text = ""
                                            // Clicks with i from 1 to 7 mark text2 to text8
                                            // respectively; later clicks still show texts but set
                                            // no flag.
                                            if (i==1){
                                                userHistory.text2 = true
                                                userHistoryJson.put("text2", true)
                                                db.updateUserActivity(userHistoryJson)
                                            } else if (i==2){
                                                userHistory.text3 = true
                                                userHistoryJson.put("text3", true)
                                                db.updateUserActivity(userHistoryJson)
                                            } else if (i==3){
                                                userHistory.text4 = true
                                                userHistoryJson.put("text4", true)
                                                db.updateUserActivity(userHistoryJson)
                                            } else if (i==4){
                                                userHistory.text5 = true
                                                userHistoryJson.put("text5", true)
                                                db.updateUserActivity(userHistoryJson)
                                            } else if (i==5){
                                                userHistory.text6 = true
                                                userHistoryJson.put("text6", true)
                                                db.updateUserActivity(userHistoryJson)
                                            } else if (i==6){
                                                userHistory.text7 = true
                                                userHistoryJson.put("text7", true)
                                                db.updateUserActivity(userHistoryJson)
                                            } else if (i==7){
                                                userHistory.text8 = true
                                                userHistoryJson.put("text8", true)
                                                db.updateUserActivity(userHistoryJson)

                                            }
                                            sentence = history[i]
                                            pointHistory.text = sentence
                                            // Hides the button once the last text is shown.
                                            // Example: with three texts, the first click shows
                                            // index 1 and the second shows index 2, then hides the
                                            // button.
                                            if (i==history.size-1){
                                                moreInfoButton.isEnabled = false
                                                moreInfoButton.visibility = View.GONE
                                            }
                                            i++
                                        }
                                    }
                                }

                            } else {
                                // Ends the hosting activity when no user record was found.
                                activity?.finish()
                            }

                        }
                        // Reached for any enabled marker in range, whether or not the panel could
                        // be filled.
                        return true
                    }
                }
                return false
            }

            // Long presses are left for other overlays.
            override fun longPressHelper(geoPoint: GeoPoint): Boolean {
                return false
            }
        }
        // The overlay is what delivers taps to the receiver; without adding it,
        // singleTapConfirmedHelper is never called.
        val mapEventsOverlay = MapEventsOverlay(mapEventsReceiver)
        map.overlays.add(mapEventsOverlay)

    }
    /**
     * Returns the marker's character after a rescale, or null when there is no character, when an
     * enabled marker is off screen, or when the category bitmap cannot be decoded. A disabled
     * marker returns its character without any icon changes.
     */
    fun refresh_marker(context: Context, map: MapView, marker: Marker, currentZoomLevel: Int): String? {
        val character = Properties.getCharacter(marker)
        val text1 = Properties.getText1(marker)
        var imgSize: Int

        if (character == null) {
            return null
        }

        // A new MarkerAnimator is built on each call, so nothing from earlier calls is kept in
        // this method.
        val markerAnimator = MarkerAnimator(map, context)

        // A missing, empty or literal "null" text1 selects a static 64 px base icon; any other
        // value selects the animated 80 base and first calls stopSizeAnimation.
        if (text1 == "null" || text1.isNullOrEmpty()) {
            imgSize = 64
        } else {
            imgSize = 80
            markerAnimator.stopSizeAnimation(marker)
        }

        if (marker.isEnabled) {
            val markerPosition = marker.position
            val boundingBox = map.boundingBox
            if (!boundingBox.contains(markerPosition)) {
                return null
            }
            // Recording the zoom lets the scroll runnable skip later refreshes at the same zoom.
            Properties.putZoom(marker, currentZoomLevel)

            // Each known category maps to its own drawable; any other value falls back to the
            // transparent drawable.
            val categoriaPatrimonial: Bitmap? = when (character) {
                "Arqueológico" -> BitmapFactory.decodeResource(context.resources, R.drawable.arqueologico_78)
                "Patrimonio natural" -> BitmapFactory.decodeResource(context.resources, R.drawable.patrimonio_natural_78)
                "Obra hidráulica" -> BitmapFactory.decodeResource(context.resources, R.drawable.obra_hidraulica_78)
                "Arquitectónico" -> BitmapFactory.decodeResource(context.resources, R.drawable.arquitectonico_78)
                "Topónimo" -> BitmapFactory.decodeResource(context.resources, R.drawable.toponimo_78)
                "Patrimonio cultural" -> BitmapFactory.decodeResource(context.resources, R.drawable.patrimonio_cultural_78)
                "Hostelería" -> BitmapFactory.decodeResource(context.resources, R.drawable.hosteleria_78)
                "Etnológico" -> BitmapFactory.decodeResource(context.resources, R.drawable.etnologico_78)
                else -> BitmapFactory.decodeResource(context.resources, R.drawable.transparent)
            }
            // BitmapFactory.decodeResource returns null when the resource cannot be decoded, which
            // would make the scaling below fail.
            if (categoriaPatrimonial == null) {
                return null
            }

            // Shared scale used for pin sizes, including pins created later in the tap handler.
            // Example: zoom 13 gives 0.4, zoom 0 or 10 gives 0.1, and any zoom not listed, such as
            // 19, gives 1.0.
            GeoJsonLoader.markerSize = when(currentZoomLevel){
                0,10 -> 0.1
                11 -> 0.2
                12 -> 0.3
                13 -> 0.4
                14 -> 0.5
                15 -> 0.6
                16 -> 0.7
                17 -> 0.8
                18 -> 0.9
                else -> 1.0
            }

            val originalDrawableTag = BitmapFactory.decodeResource(context.resources, R.drawable.pin)
            val sizeTag = (128 * GeoJsonLoader.markerSize).toInt()
            val resizedBitmapTag = Bitmap.createScaledBitmap(originalDrawableTag, sizeTag, sizeTag, false)

            val pinIcon = BitmapDrawable(context.resources, resizedBitmapTag)
            // Every pin at this marker's exact position gets the newly sized pin icon. Example:
            // zoom 14 gives a 64 px pin.
            pinList.forEach { pin-> if (pin.position == marker.position ) pin.icon = pinIcon }

            // The static icon side is 64 times the zoom factor, truncated. Example: zoom 14 gives
            // 32 px, zoom 17 gives 51 px, and unlisted zooms use the full 64 px.
            if (imgSize == 64) {
                val resizedBitmap = when(currentZoomLevel){
                    0,10 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.1).toInt() , (imgSize * 0.1).toInt(), false)
                    11 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.2).toInt(), (imgSize * 0.2).toInt(), false)
                    12 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.3).toInt(), (imgSize * 0.3).toInt(), false)
                    13 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.4).toInt() , (imgSize * 0.4).toInt(), false)
                    14 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.5).toInt(), (imgSize * 0.5).toInt(), false)
                    15 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.6).toInt(), (imgSize * 0.6).toInt(), false)
                    16 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.7).toInt(), (imgSize * 0.7).toInt(), false)
                    17 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.8).toInt(), (imgSize * 0.8).toInt(), false)
                    18 -> Bitmap.createScaledBitmap(categoriaPatrimonial, (imgSize * 0.9).toInt(), (imgSize * 0.9).toInt(), false)
                    else -> Bitmap.createScaledBitmap(categoriaPatrimonial, imgSize, imgSize, false)
                }
                val newIcon = BitmapDrawable(context.resources, resizedBitmap)
                marker.icon = newIcon
            }

            val duration = 800L

            // For each zoom this passes two factors 0.1 apart, each 0.05 above the static factor
            // for that zoom, plus the category bitmap and 800 ms. Example: zoom 14 passes 0.55f
            // and 0.65f.
            if (imgSize == 80) {
                if (currentZoomLevel == 0 || currentZoomLevel == 10) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.15f, 0.25f, duration)
                } else if (currentZoomLevel == 11) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.25f, 0.35f, duration)
                } else if (currentZoomLevel == 12) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.35f, 0.45f, duration)
                } else if (currentZoomLevel == 13) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.45f, 0.55f, duration)
                } else if (currentZoomLevel == 14) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.55f, 0.65f, duration)
                } else if (currentZoomLevel == 15) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.65f, 0.75f, duration)
                } else if (currentZoomLevel == 16) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.75f, 0.85f, duration)
                } else if (currentZoomLevel == 17) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.85f, 0.95f, duration)
                } else if (currentZoomLevel == 18) {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 0.95f, 1.05f, duration)
                } else {
                    markerAnimator.startSizeAnimation(marker, categoriaPatrimonial, 1.05f, 1.15f, duration)
                }
            }
        }
        lastZoomLevel = currentZoomLevel
        return character

    }
    /**
     * Haversine great-circle distance in metres between two latitude and longitude pairs given in
     * degrees. Example: points 0.001 degrees of latitude apart give about 111 m.
     */
    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0 // El radio de la Tierra en metros
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLon = Math.toRadians(lon2 - lon1)

        // a is the squared half-chord between the points; the atan2 form turns it into the central
        // angle c, and multiplying by the radius gives metres.
        val a = sin(deltaLat / 2) * sin(deltaLat / 2) +
                cos(lat1Rad) * cos(lat2Rad) *
                sin(deltaLon / 2) * sin(deltaLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }
}
