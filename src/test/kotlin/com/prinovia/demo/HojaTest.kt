/*
 * Drives the setup sheet that MainActivity shows on start and resume while location is being
 * shared. Each test begins with fine location granted and a token saved. It then grants background
 * location or the battery exemption to choose which step appears. Titles, started intents and the
 * count of dialogs shown so far are read from Robolectric's shadows.
 */
package com.prinovia.demo

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

// La hoja de configuración, al volver a la app mientras comparte la ubicación.
@RunWith(RobolectricTestRunner::class)
class HojaTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun antes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Stands for a courier who is already sharing location, the situation these tests cover.
        Ajustes.guardarGps(app, "tok")
    }

    private fun titulo() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    /**
     * Counts every dialog shown during the test, not only the ones still open, so the tests
     * compare running totals.
     */
    private fun mostrados() = ShadowDialog.getShownDialogs().size

    private fun aceptar() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper so the click's effects, such as the started activity, are finished
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sinRestriccion() = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .setIgnoringBatteryOptimizations(app.packageName, true)

    @Test
    fun muestraLosPasosUnaVezAlDia() {
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = control.get()
        assertEquals("Paso 1 de 3: ubicación todo el tiempo", titulo())
        aceptar()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)

        // vuelve de Ajustes con el permiso
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Pausing and resuming stands for coming back from Settings. The sheet moves to step 2
        // because background location is now granted.
        control.pause().resume()
        assertEquals("Paso 2 de 3: batería", titulo())
        aceptar()
        val pedido = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.action)
        assertEquals("package:com.prinovia.demo", pedido.dataString)

        // abierta otra vez el mismo día no se muestra; configurar sí
        val otra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Still two, because the second activity opened the same day shows no sheet. configurar
        // then shows it again at the step that is still missing.
        assertEquals(2, mostrados())
        puente(otra).configurar()
        assertEquals(3, mostrados())
        assertEquals("Paso 2 de 3: batería", titulo())
    }

    @Test
    fun enMarcasEstrictasPideElInicioAutomatico() {
        // With a Xiaomi manufacturer and the first two steps already satisfied, the sheet goes
        // straight to step 3.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        sinRestriccion()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Paso 3 de 3: que el teléfono no cierre la app", titulo())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("«Inicio automático»"))
        aceptar()
        assertEquals("com.miui.securitycenter", shadowOf(a).nextStartedActivity.component!!.packageName)

        // ya preguntado: configurar lo vuelve a mostrar
        puente(a).configurar()
        // Two dialogs: the one shown on start and the one configurar reopened even though the
        // brand step was already asked.
        assertEquals(2, mostrados())
        assertEquals("Paso 3 de 3: que el teléfono no cierre la app", titulo())
    }
}
