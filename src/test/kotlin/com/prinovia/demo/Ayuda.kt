/*
 * Helpers shared by the Robolectric tests for building locations and for reaching into
 * MainActivity and the static state of GpsService. web assumes the WebView is the first child of
 * the content view. puente casts whatever EnviosApp resolves to, so a missing bridge fails with a
 * cast error.
 */
package com.prinovia.demo

import android.location.Location
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

// El estado del servicio vive en su companion y dura entre pruebas: cada una empieza de cero.
fun reiniciarGps() {
    GpsService.activo = false
    GpsService.ultimoEnvio = 0L
    GpsService.ultimoFix = 0L
    GpsService.ultimaPrec = -1f
    GpsService.enCola = 0
    GpsService.error = null
}

fun punto(lat: Double, lng: Double, precision: Float, tiempo: Long) = Location("gps").apply {
    latitude = lat
    longitude = lng
    accuracy = precision
    time = tiempo
}

// El WebView que MainActivity pone de contenido.
fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

// El objeto que la página llama EnviosApp.
fun puente(a: MainActivity) = shadowOf(web(a)).getJavascriptInterface("EnviosApp") as MainActivity.Puente

// Espera a que el hilo de envío del servicio termine (10 s a lo más).
fun esperar(condicion: () -> Boolean) {
    val fin = System.currentTimeMillis() + 10_000
    // Polls every 20 ms. On timeout it returns without failing and leaves the caller's next
    // assertion to report the problem.
    while (!condicion() && System.currentTimeMillis() < fin) Thread.sleep(20)
}
