/*
 * Opens the system preview of FlatClockWallpaperService, or the generic live wallpaper chooser
 * when no activity handles the preview request.
 */
package fr.garlelin.horloge.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent

/**
 * Ouvre l'aperçu système de ce fond d'écran animé, ou à défaut le sélecteur
 * de fonds d'écran animés.
 */
object WallpaperPicker {
    fun open(activity: Activity) {
        val component = ComponentName(activity, FlatClockWallpaperService::class.java)
        // The component extra names this app's service, so the preview opens on it directly rather
        // than on a list.
        try {
            activity.startActivity(
                Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
            )
        } catch (_: ActivityNotFoundException) {
            // Repli sur le sélecteur générique de fonds d'écran animés.
            activity.startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
        }
    }
}
