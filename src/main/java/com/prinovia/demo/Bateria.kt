/*
 * Checks, and asks the user to lift, two restrictions that can stop the GPS service in the
 * background: the system battery optimization, and the vendor autostart screen on brands matched
 * by manufacturer. Every screen is opened through abrir, which turns a failed startActivity into
 * false so the caller can try the next one. abrirInicioAutomatico walks the brand's candidate
 * screens in order and falls back to the app's details settings when none of them opens.
 */
package com.prinovia.demo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale

/**
 * Lo que el teléfono hace para ahorrar batería y que puede cerrar el servicio del GPS:
 * la optimización de batería del sistema y la app de arranque de algunas marcas.
 */
object Bateria {

    private val XIAOMI = listOf("xiaomi", "redmi", "poco")
    private val HUAWEI = listOf("honor", "huawei")

    // Fabricante en minúsculas, como lo comparan los textos de la hoja.
    val marca: String get() = Build.MANUFACTURER.lowercase(Locale.ROOT)

    // Marcas cuya capa (MIUI, Honor, Huawei) cierra apps en segundo plano aunque tengan permiso.
    val esMarcaEstricta: Boolean get() = esDe(XIAOMI) || esDe(HUAWEI)

    /**
     * Matches by substring of the lowercased manufacturer, not by equality.
     */
    private fun esDe(marcas: List<String>) = marcas.any { marca.contains(it) }

    fun sinRestriccion(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)

    // El sistema pregunta si la app puede funcionar en segundo plano; el repartidor toca «Permitir».
    @SuppressLint("BatteryLife")
    fun pedirSinRestriccion(a: Activity) {
        abrir(a, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${a.packageName}")))
    }

    // La pantalla de inicio automático de la marca; si no hay, los ajustes de la app.
    fun abrirInicioAutomatico(a: Activity) {
        val pantallas = when {
            esDe(XIAOMI) -> listOf(
                ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            esDe(HUAWEI) -> listOf(
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"))
            else -> emptyList()
        }
        // Stops at the first screen that starts. On other brands the list is empty, so control
        // goes straight to the app details settings, which is also the fallback when every vendor
        // screen fails.
        for (c in pantallas) if (abrir(a, Intent().setComponent(c))) return
        abrir(a, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${a.packageName}")))
    }

    /**
     * Any exception, such as ActivityNotFoundException when the vendor app is absent, counts as
     * not opened.
     */
    private fun abrir(a: Activity, i: Intent): Boolean =
        try { a.startActivity(i); true } catch (e: Exception) { false }
}
