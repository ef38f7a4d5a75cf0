/*
 * The live wallpaper: each engine owns a FlatClockRenderer, feeds it the surface size and the
 * "flatclock" preferences written by WallpaperSettingsActivity, and while visible draws a frame
 * every FRAME_MS, tilted by how far the device has turned from the way it is held.
 */
package fr.garlelin.horloge.wallpaper

import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import kotlin.math.atan2
import kotlin.math.hypot

/** Fond d'écran animé : l'horloge inclinée de [FlatClockRenderer]. */
class FlatClockWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = ClockEngine()

    private inner class ClockEngine : Engine(), SensorEventListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

        private val renderer = FlatClockRenderer(this@FlatClockWallpaperService)
        private val prefs = getSharedPreferences("flatclock", MODE_PRIVATE)
        private val sensors = getSystemService(SensorManager::class.java)
        private val handler = Handler(Looper.getMainLooper())
        private val frame = Runnable { drawFrame() }
        /** Surface dimensionnée par onSurfaceChanged ; null tant qu'il n'y a rien où dessiner. */
        private var holder: SurfaceHolder? = null
        private var visible = false

        /** Inclinaison passée au rendu, en degrés, et la position de repos qui suit l'appareil. */
        private var rx = 0.0
        private var ry = 0.0
        private var restPitch = Double.NaN
        private var restRoll = 0.0

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            prefs.registerOnSharedPreferenceChangeListener(this)
            onSharedPreferenceChanged(prefs, null)
        }

        /** null (au démarrage) relit tout ; la photo n'est rechargée que si "photo" change. */
        override fun onSharedPreferenceChanged(p: SharedPreferences, key: String?) {
            renderer.sizeFraction = p.getInt("size", 80) / 100f
            renderer.verticalFraction = p.getInt("pos", 50) / 100f
            renderer.relayout()
            if (key == null || key == "photo") {
                renderer.setPhoto(if (p.getLong("photo", 0L) != 0L) getFileStreamPath("fond.jpg") else null)
            }
        }

        override fun onSurfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(surfaceHolder, format, width, height)
            renderer.setSize(width, height, resources.displayMetrics.density)
            holder = surfaceHolder
            drawFrame()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                    sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
                }
                drawFrame()
            } else {
                sensors.unregisterListener(this)
                handler.removeCallbacks(frame)
            }
        }

        override fun onSurfaceDestroyed(surfaceHolder: SurfaceHolder) {
            holder = null
            onVisibilityChanged(false)
            super.onSurfaceDestroyed(surfaceHolder)
        }

        override fun onDestroy() {
            prefs.unregisterOnSharedPreferenceChangeListener(this)
            onVisibilityChanged(false)
            super.onDestroy()
        }

        /**
         * Pitch and roll come from gravity; the rest position eases toward them, so a device held
         * still ends with rx = ry = 0 and the disc facing the viewer.
         */
        override fun onSensorChanged(event: SensorEvent) {
            val (x, y, z) = event.values
            val pitch = Math.toDegrees(atan2(y.toDouble(), z.toDouble()))
            val roll = Math.toDegrees(atan2(x.toDouble(), hypot(y.toDouble(), z.toDouble())))
            if (restPitch.isNaN()) {
                restPitch = pitch
                restRoll = roll
            }
            restPitch += (pitch - restPitch) * REST_EASING
            restRoll += (roll - restRoll) * REST_EASING
            rx = pitch - restPitch
            ry = roll - restRoll
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

        private fun drawFrame() {
            handler.removeCallbacks(frame)
            val surface = holder ?: return
            if (!visible) return
            val canvas = surface.lockCanvas() ?: return
            try {
                renderer.draw(canvas, rx, ry, System.currentTimeMillis())
            } finally {
                surface.unlockCanvasAndPost(canvas)
            }
            handler.postDelayed(frame, FRAME_MS)
        }
    }

    private companion object {
        /** ~30 images par seconde. */
        const val FRAME_MS = 33L
        /** Part de l'écart rattrapée par la position de repos à chaque mesure. */
        const val REST_EASING = 0.02
    }
}
