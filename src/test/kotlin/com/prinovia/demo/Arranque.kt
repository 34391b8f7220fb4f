/*
 * Takes MainActivity through Robolectric's full setup and prints the URL the WebView last loaded
 * and the class of the EnviosApp object. It asserts nothing, and a missing bridge prints as null.
 */
package com.prinovia.demo

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// El arranque (mvn -q test -Dtest=Arranque): Robolectric abre MainActivity como lo hace Android
// y dice qué cargó el shell. No es una prueba: su nombre queda fuera de las de surefire.
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun abrir() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val w = shadowOf(web(a))
        val puente = w.getJavascriptInterface("EnviosApp")?.javaClass?.simpleName
        println("Envíos abrió ${w.lastLoadedUrl} con el puente EnviosApp ($puente)")
    }
}
