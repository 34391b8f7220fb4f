package com.prinovia.demo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Vigilante con reloj (AlarmManager, aguanta el sueño del teléfono):
 * si el interruptor sigue encendido y el servicio dejó de correr,
 * lo vuelve a levantar.
 */
class Vigia : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        // Returning without rescheduling ends the chain of alarms.
        if (!Ajustes.gpsEncendido(ctx)) return        // el usuario lo apagó: no vigilar
        if (!GpsService.activo) {
            try {
                val i = Intent(ctx, GpsService::class.java)
                // From API 26 a background start must go through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (e: Exception) {
                // Android puede negar el arranque desde el fondo: el motivo queda para el monitor.
                GpsService.error = "No se pudo encender el GPS. Abra la app."
            }
        }
        // The alarm fires once, so every firing schedules the next one.
        programar(ctx)                                 // reloj sin guardia: siempre reprogramar
    }

    companion object {
        private const val CADA_MS = 10 * 60 * 1000L   // cada 10 minutos

        /**
         * The same request code (11) and Intent are used, so cancelar matches the alarm set by
         * programar. FLAG_IMMUTABLE is required from API 31.
         */
        private fun pi(ctx: Context): PendingIntent =
            PendingIntent.getBroadcast(ctx, 11,
                Intent(ctx, Vigia::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        fun programar(ctx: Context) {
            try {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Fires even in Doze, but the system may delay it.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + CADA_MS, pi(ctx))
            } catch (e: Exception) { }
        }

        fun cancelar(ctx: Context) {
            try {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pi(ctx))
            } catch (e: Exception) { }
        }
    }
}
