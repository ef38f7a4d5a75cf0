package fr.garlelin.horloge.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import fr.garlelin.horloge.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WallpaperSettingsActivityTest {

    private val activity = Robolectric.buildActivity(
        WallpaperSettingsActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()
    private val prefs = activity.getSharedPreferences("flatclock", Context.MODE_PRIVATE)
    private val photo = activity.getFileStreamPath("fond.jpg")

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    /** Returns [uri] from the photo picker, then waits for the toast of the background save. */
    private fun pick(uri: Uri): String {
        click(R.id.pick_photo)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        repeat(500) {
            ShadowToast.getLatestToast()?.let { return ShadowToast.getTextOfLatestToast() }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        error("no toast")
    }

    @Test
    fun slidersShowAndSaveTheirValues() {
        assertEquals("Horloge", activity.getString(R.string.app_name))
        val size = activity.findViewById<SeekBar>(R.id.size_bar)
        assertEquals(80, size.progress)
        assertEquals(50, activity.findViewById<SeekBar>(R.id.pos_bar).progress)
        assertEquals(activity.getString(R.string.pos_label, 50), activity.findViewById<TextView>(R.id.pos_label).text)

        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(size.progress, prefs.getInt("size", 0))
        assertEquals(activity.getString(R.string.size_label, size.progress), activity.findViewById<TextView>(R.id.size_label).text)
        // Only the user's moves are saved.
        size.progress = 40
        assertNotEquals(40, prefs.getInt("size", 0))
    }

    @Test
    fun savesAPickedPhotoAndClearsIt() {
        val picked = File(activity.cacheDir, "picked.png")
        picked.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        assertEquals(activity.getString(R.string.photo_saved), pick(Uri.fromFile(picked)))
        assertTrue(photo.exists())
        val saved = prefs.getLong("photo", 0L)
        assertTrue(saved > 0L)

        ShadowToast.reset()
        val junk = File(activity.cacheDir, "junk.jpg").apply { writeText("pas une image") }
        assertEquals(activity.getString(R.string.photo_failed), pick(Uri.fromFile(junk)))
        assertEquals(saved, prefs.getLong("photo", 0L))

        click(R.id.clear_photo)
        assertFalse(photo.exists())
        assertEquals(0L, prefs.getLong("photo", -1L))
        assertEquals(activity.getString(R.string.photo_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setWallpaperOpensThePreviewOrElseTheChooser() {
        click(R.id.set_wallpaper)
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.action)
        assertEquals(ComponentName(activity, FlatClockWallpaperService::class.java),
            preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))

        shadowOf(activity.application).checkActivities(true)
        val chooser = ComponentName("android", "Chooser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(chooser,
            IntentFilter(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        click(R.id.set_wallpaper)
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }
}
