package com.example.mapuca

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Pulses one marker's icon size; isAnimating allows a single running animation per instance.
 */
class MarkerAnimator(private val mapView: MapView, private val context: Context) {

    private var animator: ValueAnimator? = null
    private var isAnimating = false

    fun startSizeAnimation(
        marker: Marker,
        baseBitmap: Bitmap,
        from: Float,
        to: Float,
        duration: Long = 2000
    ) {
        // A second start while running is ignored, even for another marker or other bounds.
        if (isAnimating) return // Si ya está animando, no volver a inicializar

        // Crear un BitmapDrawable a partir del Bitmap base
        val scaledBitmap = Bitmap.createScaledBitmap(baseBitmap, 80, 80, false)
        val scaledDrawable = BitmapDrawable(context.resources, scaledBitmap)
        marker.icon = scaledDrawable

        // Obtener el drawable del marcador (debería ser un BitmapDrawable)
        val markerDrawable = marker.icon as BitmapDrawable

        // Obtener el Bitmap de ese drawable
        val originalBitmap = markerDrawable.bitmap

        // Crear el ValueAnimator para la escala
        animator = ValueAnimator.ofFloat(from, to).apply {
            this.duration = duration
            // Grows from→to over duration, shrinks back over the same time, and repeats until
            // stopSizeAnimation.
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE

            // Every frame scales the 80 px original rather than the previous frame, so rounding
            // never accumulates.
            addUpdateListener { animation ->
                val scale = animation.animatedValue as Float

                // Cambiar el tamaño del Bitmap en lugar de cambiar la escala directamente
                val resizedBitmap = resizeIcon(originalBitmap, scale)

                // Crear un nuevo BitmapDrawable para actualizar el marcador
                val resizedDrawable = BitmapDrawable(context.resources, resizedBitmap)

                // Actualizar el marcador con el nuevo icono
                marker.icon = resizedDrawable

                // Mantener el marcador anclado en el centro
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)

                // Forzar la actualización del MapView
                mapView.invalidate()
            }

            start()
        }

        isAnimating = true
    }

    /**
     * Restores the bottom anchor used while idle.
     */
    fun stopSizeAnimation(marker: Marker) {
        // Detener la animación
        animator?.cancel()

        // Restablecer la posición del ancla
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)

        // Forzar la actualización del MapView para aplicar los cambios
        mapView.invalidate()

        isAnimating = false
    }

    private fun resizeIcon(icon: Bitmap, scale: Float): Bitmap {
        // toInt truncates: 80 × 1.25 = 100, 80 × 0.99 = 79. scale must keep both sides at least 1
        // px; createScaledBitmap throws for 0.
        val width = (icon.width * scale).toInt()
        val height = (icon.height * scale).toInt()
        return Bitmap.createScaledBitmap(icon, width, height, false)
    }
}
