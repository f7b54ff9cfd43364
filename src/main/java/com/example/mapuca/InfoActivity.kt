/*
 * Shows the info screen: it inflates activity_info, makes the close button finish the activity,
 * and gives three text views a leading icon. Each icon is loaded, given explicit bounds, and then
 * attached to the left side of its view.
 */
package com.example.mapuca

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class InfoActivity : AppCompatActivity() {

    private lateinit var closeButton: Button
    private lateinit var compassIcon: TextView
    private lateinit var mapIcon: TextView
    private lateinit var pinIcon: TextView

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        closeButton = findViewById(R.id.closeButton)
        closeButton.setOnClickListener {
            finish()
        }

        compassIcon = findViewById(R.id.compassIcon)
        mapIcon = findViewById(R.id.mapIcon)
        pinIcon = findViewById(R.id.pinIcon)

        // setBounds works in raw pixels, so each icon is 50×50 pixels on every screen density.
        var scaleFactor = 50


        // getDrawable may return null; the safe call then skips setBounds and the view simply gets
        // no icon.
        var drawable  = ContextCompat.getDrawable(this, R.drawable.compass_36)
        // setCompoundDrawables uses the drawable's current bounds, unlike the WithIntrinsicBounds
        // variant. Bounds must be set first, because the default empty bounds would draw nothing.
        drawable?.setBounds(0, 0, scaleFactor, scaleFactor) // Set icon size (width, height)
        compassIcon.setCompoundDrawables(drawable, null, null, null)

        drawable  = ContextCompat.getDrawable(this, R.drawable.map_36)
        drawable?.setBounds(0, 0, scaleFactor, scaleFactor) // Set icon size (width, height)
        mapIcon.setCompoundDrawables(drawable, null, null, null)

        drawable  = ContextCompat.getDrawable(this, R.drawable.pin_close_36)
        drawable?.setBounds(0, 0, scaleFactor, scaleFactor) // Set icon size (width, height)
        pinIcon.setCompoundDrawables(drawable, null, null, null)
    }
}
