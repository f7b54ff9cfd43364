package com.example.mapuca

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.locationtech.jts.geom.Polygon
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Hosts the map screen: zoom buttons that hide after inactivity, a compass needle, a legend
 * toggle, the user's location and the loaded polygons and markers. The map and the loaded
 * geometries are published through the companion object.
 */
class MapActivity : AppCompatActivity() {

    private lateinit var myLocationOverlay: MyLocationNewOverlay

    private lateinit var compass: Compass
    private var currentAzimuth = 0f
    private lateinit var compassNeedle: ImageView

    private lateinit var zoomControls: LinearLayout
    /**
     * Bound to the main looper so every delayed runnable (inactivity, zoom refresh, GPS
     * recentring, compass alert) can touch views directly.
     */
    private val handler : Handler = Handler(Looper.getMainLooper())
    private val inactivityDelayMillis: Long = 2800
    private var inactivityRunnable: Runnable? = null
    private var lastZoomLevel: Int = -1
    private var zoomStoppedRunnable: Runnable? = null
    /**
     * Used both as the debounce delay before refreshing markers and as the minimum gap since
     * lastExecutionTime for scheduling a refresh at all.
     */
    private val ZOOM_UPDATE_DELAY = 500L  // 500 ms delay

    private lateinit var geoJsonLoader : GeoJsonLoader

    private lateinit var legendImage: ImageView
    private lateinit var toggleLegendButton: Button

    private lateinit var infoButton: ImageView


    private var wakeLock: PowerManager.WakeLock? = null

    private var locationService: LocationService? = null
    private var isValidLocation: Boolean = false


    companion object {
        var hasPermissions: Boolean = false
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 1

        var serviceStarted = false

        lateinit var map: MapView
        lateinit var polygons : List<Polygon>
        lateinit var polygons2 : List<Polygon>
        /**
         * These are assigned only when checkLocationPermissions finds the permission granted.
         * Reading them earlier throws UninitializedPropertyAccessException, so the zoom refresh
         * runnables iterate the loader's own markers.
         */
        lateinit var markers : List<Marker>

    }
    private lateinit var context:Context

    private var fusedLocationClient: FusedLocationProviderClient? = null

    private var windowManager: WindowManager? = null
    private var sensorManager: SensorManager? = null

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity is started. The result is not acted on.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        }

    private var lastExecutionTime: Long = 0L
    private var locationPermissionRequested = false
    private var gpsCheckJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        this.context = this

        Api.sendData(this@MapActivity)

        //create the map

        Configuration.getInstance().userAgentValue = "org.osmdroid.library"
        // The osmdroid user agent is set before inflation so the MapView's tile requests carry it.
        setContentView(R.layout.activity_map)

        //permission notifications android +13

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission()
        }

        //set layout to the maps + set defaults settings
        map = findViewById(R.id.map)

        map.setMinZoomLevel(10.0)
        map.setMaxZoomLevel(21.0)

        map.controller.setZoom(11.0)

        map.setMultiTouchControls(true)

        // Hide the default built-in zoom controls
        map.setBuiltInZoomControls(false)

        // Initialize your custom zoom controls
        zoomControls = findViewById(R.id.zoomControls)
        val zoomInButton = findViewById<Button>(R.id.zoomInButton)
        val zoomOutButton = findViewById<Button>(R.id.zoomOutButton)

        // Add click listeners for the zoom buttons
        zoomInButton.setOnClickListener {

            val currentZoom = map.zoomLevelDouble

            // Cancelling the pending refresh first collapses a burst of taps into one refresh.
            // Taps at 0, 200 and 400 ms give a single refresh at 900 ms.
            map.controller.zoomTo(1 + currentZoom)

            // Remove any pending zoom updates
            zoomStoppedRunnable?.let { handler.removeCallbacks(it) }

            val currentTime = System.currentTimeMillis()
            if (currentTime - lastExecutionTime > ZOOM_UPDATE_DELAY) {
                zoomStoppedRunnable = Runnable {
                    // Inflate the appropriate marker view based on the zoom level
                    // Replace marker content based on zoom level
                    for (marker in geoJsonLoader.getMarkers()) {
                        // The zoom is truncated, so 14.7 becomes 14. Only markers inside the
                        // visible box whose stored zoom is absent or different are refreshed.
                        // Off-screen markers keep their old content until a later refresh finds
                        // them in view.
                        val currentZoomLevel = map.zoomLevelDouble.toInt()

                        val boundingBox = map.boundingBox
                        val pos = marker.position
                        val markerZoom = Properties.getZoom(marker)

                        if (boundingBox.contains(pos)) {
                            if (markerZoom == null || markerZoom != currentZoomLevel) {
                                val point = Point()
                                point.refresh_marker(
                                    context,
                                    map,
                                    marker,
                                    currentZoomLevel
                                )
                            }
                        }
                    }
                }
                handler.postDelayed(zoomStoppedRunnable!!, ZOOM_UPDATE_DELAY)
            }

            resetInactivityTimer()
        }

        zoomOutButton.setOnClickListener {

            val currentZoom = map.zoomLevelDouble
            map.controller.zoomTo(currentZoom - 1)

            // Remove any pending zoom updates
            zoomStoppedRunnable?.let { handler.removeCallbacks(it) }
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastExecutionTime > ZOOM_UPDATE_DELAY) {
                // Schedule the zoom update after a delay
                zoomStoppedRunnable = Runnable {
                    // Inflate the appropriate marker view based on the zoom level
                    // Replace marker content based on zoom level
                    for (marker in geoJsonLoader.getMarkers()) {
                        val currentZoomLevel = map.zoomLevelDouble.toInt()

                        val boundingBox = map.boundingBox
                        val pos = marker.position
                        val markerZoom = Properties.getZoom(marker)

                        if (boundingBox.contains(pos)) {
                            if (markerZoom == null || markerZoom != currentZoomLevel) {
                                val point = Point()
                                point.refresh_marker(
                                    context,
                                    map,
                                    marker,
                                    currentZoomLevel
                                )
                            }
                        }
                    }
                }
                handler.postDelayed(zoomStoppedRunnable!!, ZOOM_UPDATE_DELAY)
            }

            resetInactivityTimer()
        }

        // Center the map on the current location
        val gpsButton = findViewById<ImageView>(R.id.gpsButton)
        gpsButton.setOnClickListener {
            // move to your current location
            try {
                val currentLocation = myLocationOverlay.myLocation
                if (currentLocation != null) {
                    val latitude = currentLocation.latitude
                    val longitude = currentLocation.longitude
                    val currentPosition = GeoPoint(latitude, longitude)

                    // Zooms out to 14 first, then after 1.5 s centres on the fix and zooms to the
                    // maximum of 21. With no fix yet, nothing happens, and any exception is
                    // swallowed.
                    map.controller.zoomTo(14)

                    val goToGps = Runnable {
                        map.controller.setCenter(currentPosition)
                        map.controller.zoomTo(21)
                    }
                    handler.postDelayed(goToGps,1500)

                }
            }catch (e : Exception){
            }
        }

        // Remove all pins from the map
        val pinCloseButton = findViewById<ImageView>(R.id.pinCloseButton)
        pinCloseButton.setOnClickListener {
            val pinList  = Point.pinList
            for( p in pinList ){
                map.overlays.remove(p)
            }
            // Clearing after removal keeps the shared pin list and the map overlays in step, so a
            // later pin starts from an empty list.
            Point.pinList.clear()
        }

        val mReceive: MapEventsReceiver = object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                resetInactivityTimer()  // Reset when a tap occurs
                // Returning false leaves the tap unconsumed, so other overlays still receive it.
                return false
            }

            override fun longPressHelper(p: GeoPoint): Boolean {
                resetInactivityTimer()  // Reset on long press
                return false
            }
        }

        val mapEventsOverlay = MapEventsOverlay(mReceive)
        map.overlays.add(mapEventsOverlay)
        // Returns false so the map still handles pan and pinch gestures. Each touch posts a
        // runnable that shows the controls 1 s later and restarts the inactivity timer for down,
        // up and move events.
        map.setOnTouchListener(OnTouchListener { v, event ->
            // The event is recycled once this listener returns, so its action is read now.
            val action = event.action
            val showControls = Runnable {
                zoomControls.visibility = View.VISIBLE
                when (action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE ->
                        resetInactivityTimer()
                }
            }
            handler.postDelayed(showControls, 1000)
            false
        })

        // start time out
        startInactivityTimer()

        //set the scale bar + configuring its position and size
        val scaleBarOverlay = ScaleBarOverlay(map)
        scaleBarOverlay.setAlignRight(true)
        // Offsets are in pixels from the right and top edges.
        scaleBarOverlay.setScaleBarOffset(20, 165)
        val textSizeInSp = 14f  // Desired text size in SP
        // Converts sp to pixels so the text follows the user's font scale. 14 sp at a scaled
        // density of 2.0 gives 28 px.
        val textSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeInSp, context.resources.displayMetrics)
        scaleBarOverlay.setTextSize(textSizeInPx)

        // Add the ScaleBarOverlay to the map
        map.overlays.add(scaleBarOverlay)

        // show in all camera from this limit:
        val boundingBox = BoundingBox(
            36.81369226000179, // Limite norte (north)
            -5.512622626697777, // Limite este (east)
            35.68505307058193, // Limite sur (south)
            -6.2661247801407285  // Limite oeste (west)
        )
        // BoundingBox takes north, east, south, west in that order. Scrolling is held inside this
        // box.
        map.setScrollableAreaLimitDouble(boundingBox)

        // Initialize your legend image and button
        legendImage = findViewById(R.id.legend_image)
        toggleLegendButton = findViewById(R.id.toggleLegendButton)
        val drawable: Drawable? =
            ContextCompat.getDrawable(this, R.drawable.icon_legend)
        // setCompoundDrawables draws with the drawable's own bounds, so without them the icon
        // would not be drawn. Here it is 50×50 px.
        drawable?.setBounds(0, 0, 50, 50)
        toggleLegendButton.setCompoundDrawables(drawable, null, null, null)
        // Set click listener to toggle legend visibility
        toggleLegendButton.setOnClickListener {
            toggleLegendVisibility()
        }


        // Set click listener to open info activity
        infoButton = findViewById(R.id.infoButton)
        infoButton.setOnClickListener {
            val intent = Intent(this, InfoActivity::class.java)
            startActivity(intent)
        }

        geoJsonLoader = GeoJsonLoader() // Create an instance of the class
        // The loader adds overlays to the map here. Its lists are read later in
        // checkLocationPermissions.
        geoJsonLoader.loadPolygons(this,map,GeoJsonDataHolder.polygonsFeatures)
        geoJsonLoader.loadPolygons2(this,map,GeoJsonDataHolder.polygons2Features)
        geoJsonLoader.loadMarkers(this,map,GeoJsonDataHolder.markersFeatures)

        // Create the MyLocationNewOverlay
        myLocationOverlay = MyLocationNewOverlay(map)
        val arrowIcon = BitmapFactory.decodeResource(resources, R.drawable.gps_48)

        myLocationOverlay.setDirectionArrow(arrowIcon, arrowIcon)
        myLocationOverlay.enableMyLocation()
        // Add my location into the overlay so it appears on the map
        map.overlays.add(myLocationOverlay)

        // Setup the compass
        compassNeedle = findViewById(R.id.compassNeedle)

        // compass must exist before onStart calls compass.start(), since it is lateinit.
        setupCompass()

        checkGPSEvery10Seconds(this)

    }

    /**
     * Runs on every resume. If the permission is missing, it requests it once per screen, so a
     * refusal is not asked again on each resume, and leaves the geometries unassigned. If granted,
     * it publishes the loaded data. With no polygons, polygons2 or markers at all, it hands over
     * to LoadActivity and finishes. Otherwise it starts BackgroundService
     * unless serviceStarted is set.
     */
    fun checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (!locationPermissionRequested) ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSIONS_REQUEST_CODE
            )
            locationPermissionRequested = true
            Log.d("PERMISOS","No tiene permisos")
            hasPermissions = false
        } else {
            hasPermissions =  true
            Log.d("PERMISOS","tiene permisos")

            polygons = geoJsonLoader.getPolygons()
            polygons2 = geoJsonLoader.getPolygons2()
            markers = geoJsonLoader.getMarkers()

            if (polygons.isEmpty() && polygons2.isEmpty() && markers.isEmpty()) {
                val intent = Intent(this, LoadActivity::class.java)
                startActivity(intent)
                finish()
            }else{
                if(!serviceStarted){
                    val serviceIntent = Intent(this, BackgroundService::class.java)
                    startService(serviceIntent)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array means the request was interrupted, and hasPermissions is left
            // unchanged.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasPermissions = true
                Log.d("PERMISOS","Tiene permisos")
            }
        } else {
            Log.d("PERMISOS","no tiene permisos")
            hasPermissions = false
        }
    }

    private fun toggleLegendVisibility() {
        if (legendImage.visibility == View.VISIBLE) {
            // Hide the legend image and change the button text
            toggleLegendButton.text = "Mostrar leyenda"
            legendImage.visibility = View.GONE
        } else {
            // Show the legend image and change the button text
            toggleLegendButton.text = "Ocultar leyenda"
            legendImage.visibility = View.VISIBLE
        }
    }

    /**
     * The first check runs immediately, then every 10 s, until onDestroy cancels it. cancel() does
     * not stop the current pass; the loop ends when delay() throws on the cancelled job.
     */
    fun checkGPSEvery10Seconds(context: Context) {
        val gps = GPS()
        // Coroutine to execute every 10 seconds
        gpsCheckJob = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                if (!gps.isGPSEnabled(context)) {
                    // Open the error screen when GPS is disabled
                    this@launch.cancel() // Stop checking GPS
                    val intent = Intent(this@MapActivity, ErrorActivity::class.java)
                    this@MapActivity.startActivity(intent)
                    this@MapActivity.finish()
                }
                delay(10000L) // 10 seconds in milliseconds
            }
        }
    }

    private fun startInactivityTimer() {
        inactivityRunnable = Runnable {
            onInactivityDetected()
        }
        handler.postDelayed(inactivityRunnable!!, inactivityDelayMillis)
    }

    internal fun resetInactivityTimer() {
        // Requires startInactivityTimer to have run once; otherwise the !! throws.
        handler.removeCallbacks(inactivityRunnable!!)
        startInactivityTimer()
    }

    private fun onInactivityDetected() {
        zoomControls.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        compass.start()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        // Started here as well, because onPause stops it and returning from a pause does not pass
        // through onStart.
        compass.start()
        checkLocationPermissions()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
        compass.stop()

        // Data is sent only when the user stored with id 1 exists and is registered.
        var db = DB(context)
        var user = db.getUser(1)

        if (user != null) {
            if(user.isRegistered){
                Api.sendData(this@MapActivity)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compass.stop()
        gpsCheckJob?.cancel()
        // Delayed work (zoom refresh, GPS recentring, compass alert) must not reach this dead screen
        handler.removeCallbacksAndMessages(null)

        var db = DB(context)
        var user = db.getUser(1)

        if (user != null) {
            if(user.isRegistered){
                Api.sendData(this@MapActivity)
            }
        }
        // stop the service on background
        val intent = Intent(this, BackgroundService::class.java)
        // The background service lives only as long as this activity.
        stopService(intent)
    }



    private fun setupCompass() {

        compass = Compass(this)
        if (compass.isCompassAvailable()) {
            val cl: Compass.CompassListener = getCompassListener()
            compass.setListener(cl)
        } else {
            // No sensor found for compassLayout functionality
            compassNeedle.visibility = View.GONE
            // The alert is shown 5 s later, once the map is laid out.
            handler.postDelayed({
                // Code to be executed after 5 seconds
                val mapAlertModal = MapAlertModal(this, map)
                mapAlertModal.showAlertModal(
                    "La  brújula no se encuentra disponible en este dispositivo",
                    R.drawable.circle_red,
                    5
                )
            }, 5000) // 5000 milliseconds = 5 segundos

        }
    }

    // A function updating compass arrow
    private fun adjustArrow(azimuth: Float) {
        // Angles are negated so the needle counter-rotates against the heading and keeps pointing
        // north. At heading 90° it turns to -90°. Rotation is about the view's centre, starting
        // from the previously stored angle.
        val an: Animation = RotateAnimation(
            -currentAzimuth,
            -azimuth,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        currentAzimuth = azimuth
        an.duration = 500
        an.repeatCount = 0
        // Keeps the needle at its final angle after the animation instead of snapping back.
        an.fillAfter = true
        compassNeedle.startAnimation(an)
    }

    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)

    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    private fun getCompassListener(): Compass.CompassListener {
        return object : Compass.CompassListener {
            override fun onNewAzimuth(azimuth: Float) {
                // UI updates only in UI thread
                runOnUiThread {
                    adjustArrow(
                        azimuth
                    )
                }
            }
        }
    }


    /**
     * Only called on API 33 and above, where POST_NOTIFICATIONS is a runtime permission.
     */
    private fun requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

}
