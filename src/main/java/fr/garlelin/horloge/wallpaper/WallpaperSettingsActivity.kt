/*
 * Lets the user set wallpaper options kept in the private "flatclock" preferences: slider values
 * under "size" and "pos", and a photo copied to the internal file fond.jpg with its save time
 * under "photo". A picked image comes back through onActivityResult and is decoded and written on
 * a background thread. A toast is then posted back to the UI thread.
 */
package fr.garlelin.horloge.wallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import fr.garlelin.horloge.R

class WallpaperSettingsActivity : Activity() {

    private val prefs by lazy { getSharedPreferences("flatclock", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_settings)

        findViewById<Button>(R.id.pick_photo).setOnClickListener { pickPhoto() }
        // Clearing stores 0 under "photo" after deleting the file, so 0 is the value kept when no
        // photo is set.
        findViewById<Button>(R.id.clear_photo).setOnClickListener {
            deleteFile("fond.jpg")
            prefs.edit().putLong("photo", 0L).apply()
            Toast.makeText(this, R.string.photo_cleared, Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.set_wallpaper).setOnClickListener {
            WallpaperPicker.open(this)
        }

        bindSlider(R.id.size_bar, R.id.size_label, R.string.size_label,
            "size", 80, min = 30, max = 95)
        bindSlider(R.id.pos_bar, R.id.pos_label, R.string.pos_label,
            "pos", 50, min = 20, max = 80)
    }

    private fun bindSlider(
        barId: Int, labelId: Int, labelRes: Int, key: String, default: Int,
        min: Int, max: Int
    ) {
        val bar = findViewById<SeekBar>(barId)
        val label = findViewById<TextView>(labelId)
        // setMin() existe depuis l'API 26.
        bar.min = min
        bar.max = max
        // Progress is set before the listener is attached, so loading the stored value saves
        // nothing and the label has to be filled by hand.
        bar.progress = prefs.getInt(key, default)
        label.text = getString(labelRes, bar.progress)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                label.text = getString(labelRes, progress)
                // Only user drags are saved, so programmatic progress changes never overwrite the
                // stored value.
                if (fromUser) prefs.edit().putInt(key, progress).apply()
            }

            override fun onStartTrackingTouch(s: SeekBar) = Unit
            override fun onStopTrackingTouch(s: SeekBar) = Unit
        })
    }

    // Sélecteur photo système à partir d'Android 13, sinon GET_CONTENT.
    private fun pickPhoto() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            @Suppress("NewApi")
            Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intent, REQ_PHOTO)
    }

    @Deprecated("Activity sans AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode == REQ_PHOTO && resultCode == RESULT_OK && uri != null) {
            // Decoding and writing run off the UI thread, and the outcome comes back through
            // runOnUiThread.
            Thread { savePhoto(uri) }.start()
        }
    }

    // Décode la photo en la réduisant par puissances de deux tant qu'elle reste
    // plus grande que l'écran, puis l'enregistre en JPEG.
    private fun savePhoto(uri: Uri) {
        // Any exception from decoding, writing or the rename check ends in the failure toast, and
        // the timestamp is then left unchanged.
        val ok = runCatching {
            val screenLongSide = resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
            val image = ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(contentResolver, uri)
            ) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                var sample = 1
                val longSide = maxOf(info.size.width, info.size.height)
                // sample doubles while the halved image side stays at least as large as
                // screenLongSide, using integer division. With 8000
                // and 2000, sample goes 2, then 4, and stops at 8000 / 8 = 1000.
                while (longSide / (sample * 2) >= screenLongSide) sample *= 2
                decoder.setTargetSampleSize(sample)
            }
            // Écrit d'abord dans un fichier temporaire, puis le renomme en fond.jpg.
            val tmp = getFileStreamPath("fond.jpg.tmp")
            tmp.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            image.recycle()
            // Renaming only after a full write means fond.jpg is replaced only by a finished file,
            // and a failed rename throws through check.
            check(tmp.renameTo(getFileStreamPath("fond.jpg")))
            // Horodatage de la nouvelle photo.
            prefs.edit().putLong("photo", System.currentTimeMillis()).apply()
        }.isSuccess

        runOnUiThread {
            Toast.makeText(
                this,
                if (ok) R.string.photo_saved else R.string.photo_failed,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private companion object {
        const val REQ_PHOTO = 1
    }
}
