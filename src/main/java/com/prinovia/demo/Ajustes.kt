/*
 * Keeps the GPS switch, the session token and the brand-step flag in one private SharedPreferences
 * file named "ajustes", looked up again on every call. guardarGps writes the switch and the token
 * together, while apagarGps clears only the switch, so the last token stays stored. marcarMarca
 * sets the brand flag and olvidarMarca removes it, which makes yaPreguntoMarca false again.
 */
package com.prinovia.demo

import android.content.Context
import android.content.SharedPreferences

/**
 * Lo que la app guarda en el teléfono: el interruptor del GPS, el token de la sesión
 * y si ya se mostró el paso de la marca en la hoja de configuración.
 */
object Ajustes {

    private const val GPS = "gps"
    private const val TOKEN = "token"
    private const val MARCA = "marcaPreguntada"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    // El repartidor encendió el GPS con esta sesión.
    fun guardarGps(ctx: Context, token: String) {
        prefs(ctx).edit().putBoolean(GPS, true).putString(TOKEN, token).apply()
    }

    fun apagarGps(ctx: Context) {
        prefs(ctx).edit().putBoolean(GPS, false).apply()
    }

    fun gpsEncendido(ctx: Context): Boolean = prefs(ctx).getBoolean(GPS, false)

    // vacío si no hay sesión
    fun token(ctx: Context): String = prefs(ctx).getString(TOKEN, "") ?: ""

    fun yaPreguntoMarca(ctx: Context): Boolean = prefs(ctx).getBoolean(MARCA, false)

    fun marcarMarca(ctx: Context) {
        prefs(ctx).edit().putBoolean(MARCA, true).apply()
    }

    fun olvidarMarca(ctx: Context) {
        prefs(ctx).edit().remove(MARCA).apply()
    }
}
