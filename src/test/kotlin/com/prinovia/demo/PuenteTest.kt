/*
 * Tests the EnviosApp bridge the way the page calls it. Each test resets the static state of
 * GpsService, opens a fresh MainActivity and takes its Puente. Permission answers are fed back by
 * calling onRequestPermissionsResult with the request Robolectric recorded. Effects are read from
 * the saved switch and token, the scheduled alarm, the started or stopped service, and the JSON
 * that estadoGps returns.
 */
package com.prinovia.demo

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

// Lo que la página pide por el puente EnviosApp.
@RunWith(RobolectricTestRunner::class)
class PuenteTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarmas get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * What iniciarGps is expected to request. The tests grant or deny all three together.
     */
    private val permisos = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    @Before
    fun antes() = reiniciarGps()

    private fun abrir(): Pair<MainActivity, MainActivity.Puente> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return a to puente(a)
    }

    @Test
    fun iniciarGpsPidePermisosYArrancaElServicio() {
        // Location is turned off, so the granted result also raises the warning dialog ahead of
        // the setup sheet.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val (a, puente) = abrir()
        puente.iniciarGps("tok")
        val pedido = shadowOf(a).lastRequestedPermission
        assertTrue(pedido.requestedPermissions.toSet().containsAll(permisos.toSet()))
        // Nothing starts while the permissions are only requested.
        assertNull(shadowOf(app).peekNextStartedService())

        shadowOf(app).grantPermissions(*permisos)
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // el aviso de la ubicación apagada; la hoja de configuración viene detrás
        assertEquals("Encienda la ubicación",
            shadowOf(ShadowDialog.getShownDialogs().first() as AlertDialog).title)
        assertTrue(Ajustes.gpsEncendido(app))
        assertEquals("tok", Ajustes.token(app))
        // An alarm is expected alongside the service start.
        assertNotNull(alarmas.peekNextScheduledAlarm())
        val inicio = shadowOf(app).nextStartedService
        assertEquals(GpsService::class.java.name, inicio.component!!.className)

        // Builds the service from the very intent that was started, so creation and the foreground
        // notification run as Android would run them.
        val control = Robolectric.buildService(GpsService::class.java, inicio).create().startCommand(0, 1)
        assertNotNull(shadowOf(control.get()).lastForegroundNotification)
        assertTrue(GpsService.activo)
        control.destroy()
    }

    @Test
    fun sinPermisoOTokenNoArranca() {
        val (a, puente) = abrir()
        // With an empty token iniciarGps does nothing, and does not even ask for permissions.
        puente.iniciarGps("")
        assertNull(shadowOf(a).lastRequestedPermission)

        puente.iniciarGps("tok")
        val pedido = shadowOf(a).lastRequestedPermission
        // With every permission denied, the error shows in estadoGps and in a dialog, and neither
        // the switch nor the service is started.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("La app no tiene permiso de ubicación.",
            JSONObject(puente.estadoGps()).getString("error"))
        assertEquals("Falta el permiso de ubicación",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertFalse(Ajustes.gpsEncendido(app))
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun detenerGpsApagaTodo() {
        shadowOf(app).grantPermissions(*permisos)
        val (_, puente) = abrir()
        puente.iniciarGps("tok")
        // Permissions were granted beforehand, so this undoes a full start: the switch goes off,
        // no alarm is left and GpsService is stopped.
        puente.detenerGps()
        assertFalse(Ajustes.gpsEncendido(app))
        assertTrue(alarmas.scheduledAlarms.isEmpty())
        assertEquals(GpsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun estadoGpsDaElEstadoDelServicio() {
        val (_, puente) = abrir()
        // Sin lectura todavía no hay precisión ni posición.
        val antes = JSONObject(puente.estadoGps())
        // Right after reiniciarGps the service is inactive. With ultimaPrec at -1 and no location
        // yet, the JSON carries no prec, lat or lng keys.
        assertFalse(antes.getBoolean("activo"))
        assertFalse(antes.has("prec") || antes.has("lat"))

        Ajustes.guardarGps(app, "tok")
        val control = Robolectric.buildService(GpsService::class.java).create().startCommand(0, 1)
        // One accepted point gives one queued point. Accuracy 12f comes back as the integer 12,
        // and the coordinates come back as given.
        control.get().onLocationChanged(punto(-34.6, -58.4, 12f, 1_000))
        val o = JSONObject(puente.estadoGps())
        assertTrue(o.getBoolean("activo"))
        assertEquals(1, o.getInt("enCola"))
        assertEquals(12, o.getInt("prec"))
        assertEquals(-34.6, o.getDouble("lat"), 0.0)
        assertEquals(-58.4, o.getDouble("lng"), 0.0)
        control.destroy()
    }
}
