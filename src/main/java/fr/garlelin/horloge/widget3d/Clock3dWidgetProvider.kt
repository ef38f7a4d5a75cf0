/*
 * Keeps a home-screen widget showing a clock drawn as two bitmap layers, redrawn on widget
 * updates, on time, time zone or locale changes, and once a day. Each path ends in update, which
 * renders the current time with FlatClockRenderer and pushes the body and reflection bitmaps to
 * one widget. A single alarm just after local midnight refreshes every widget and re-arms itself
 * while any widget remains; onDisabled cancels it.
 */
package fr.garlelin.horloge.widget3d

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import fr.garlelin.horloge.R
import fr.garlelin.horloge.wallpaper.FlatClockRenderer
import java.util.Calendar

class Clock3dWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // Chaque widget reçoit ses propres bitmaps.
        for (appWidgetId in ids) {
            update(context, manager, appWidgetId)
        }
        // On pose quoi qu'il arrive l'alarme de minuit.
        scheduleMidnight(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and onDisabled, so
        // the branch below only handles the extra actions.
        super.onReceive(context, intent)
        // L'alarme de minuit, et les changements d'heure, de fuseau ou de langue.
        when (intent.action) {
            ACTION_MIDNIGHT,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_LOCALE_CHANGED -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(
                    ComponentName(context, Clock3dWidgetProvider::class.java))
                // Tant qu'un widget est posé, on planifie la minuit suivante.
                ids.forEach { update(context, manager, it) }
                if (ids.isNotEmpty()) scheduleMidnight(context)
            }
        }
    }

    override fun onDisabled(context: Context) {
        // Cancelling works because midnightIntent rebuilds an equal PendingIntent: same request
        // code, component and action.
        context.getSystemService(AlarmManager::class.java)
            .cancel(midnightIntent(context))
    }

    companion object {
        private const val TAG = "Clock3dWidget"

        /** Alarme de minuit : rafraîchit les widgets au changement de jour. */
        private const val ACTION_MIDNIGHT = "fr.garlelin.horloge.widget3d.MIDNIGHT"

        fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            val t0 = System.currentTimeMillis()
            // t0 is both the time drawn and the start of the duration logged below.
            val layers = FlatClockRenderer(context).renderWidget(t0)
            val views = RemoteViews(context.packageName, R.layout.widget_clock3d)
            views.setImageViewBitmap(R.id.body3d, layers.body)
            views.setImageViewBitmap(R.id.reflet3d, layers.reflet)
            manager.updateAppWidget(appWidgetId, views)
            Log.i(TAG, "widget $appWidgetId : calques en ${System.currentTimeMillis() - t0} ms")
        }

        /**
         * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
         * rescheduling replaces the alarm instead of adding one.
         */
        private fun midnightIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, 0,
                Intent(context, Clock3dWidgetProvider::class.java).setAction(ACTION_MIDNIGHT),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        private fun scheduleMidnight(context: Context) {
            // Adding a day before setting the fields gives the coming midnight: called at 23:40 on
            // the 14th, it yields 00:00:01 on the 15th.
            val nextMidnight = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 1)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // RTC does not wake the device, and the ten-minute window lets the system deliver the
            // alarm up to ten minutes after the trigger.
            context.getSystemService(AlarmManager::class.java).setWindow(
                AlarmManager.RTC, nextMidnight, 10 * 60_000L, midnightIntent(context))
        }
    }
}
