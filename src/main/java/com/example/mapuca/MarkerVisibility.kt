package com.example.mapuca

import org.osmdroid.views.overlay.Marker

/**
 * osmdroid's Marker has setVisible (an alpha of 1 or 0) but no getter, so `marker.isVisible` is
 * this extension: visible while the marker is not fully transparent.
 */
var Marker.isVisible: Boolean
    get() = alpha > 0f
    set(value) = setVisible(value)
