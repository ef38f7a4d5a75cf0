package fr.garlelin.horloge.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.SurfaceHolder
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class FlatClockWallpaperServiceTest {

    private val service = Robolectric.buildService(FlatClockWallpaperService::class.java).create().get()
    private val prefs = service.getSharedPreferences("flatclock", Context.MODE_PRIVATE)
    private val screen = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
    private var frames = 0

    /** The system's surface, as far as the engine uses it: each frame lands in [screen]. */
    private val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
        if (m.name == "lockCanvas") Canvas(screen).also { frames++ } else null
    } as SurfaceHolder

    private fun startEngine() = service.onCreateEngine().apply {
        onCreate(holder)
        onSurfaceChanged(holder, 0, 1080, 2400)
        onVisibilityChanged(true)
    }

    private fun nextFrame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))

    private fun isRed(x: Int, y: Int) = screen.getPixel(x, y).let { Color.red(it) > 150 && Color.green(it) < 90 }

    @Test
    fun drawsStripesThenThePhotoAndFollowsTheSettings() {
        startEngine()
        val corner = screen.getPixel(5, 5)
        assertTrue("teal stripes", Color.green(corner) - Color.red(corner) > 40 && Color.blue(corner) - Color.red(corner) > 40)

        val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        service.openFileOutput("fond.jpg", 0).use { red.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        prefs.edit().putLong("photo", 1L).commit()
        nextFrame()
        assertTrue("photo", isRed(5, 5))
        // 480 px above the centre lies outside the disc at 80 % (radius 432), inside at 95 % (513).
        assertTrue(isRed(540, 720))
        prefs.edit().putInt("size", 95).commit()
        nextFrame()
        assertFalse("larger disc", isRed(540, 720))

        prefs.edit().putLong("photo", 0L).commit()
        nextFrame()
        assertFalse("stripes again", isRed(5, 5))
    }

    @Test
    fun tiltFollowsTheAccelerometerAndNothingIsDrawnWhileInvisible() {
        val sensors = service.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val engine = startEngine()
        // Pixels just outside the disc's rim: the shadow and the sides move with the tilt.
        fun rim() = IntArray(72) { i ->
            val a = i * Math.PI / 36
            screen.getPixel((540 + 445 * cos(a)).toInt(), (1200 + 445 * sin(a)).toInt())
        }.toList()
        fun tilt(x: Float, y: Float) =
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 9.8f)).build())

        tilt(0f, 0f)
        nextFrame()
        val still = rim()
        tilt(3f, 3f)
        nextFrame()
        assertNotEquals(still, rim())

        engine.onVisibilityChanged(false)
        assertFalse(shadowOf(sensors).hasListener(engine as android.hardware.SensorEventListener))
        val drawn = frames
        prefs.edit().putInt("size", 40).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(drawn, frames)
    }
}
