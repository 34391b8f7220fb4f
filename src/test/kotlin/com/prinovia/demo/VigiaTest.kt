/*
 * Tests Vigia, the alarm receiver that restarts GpsService while the saved switch is on. sonar
 * fires the next scheduled alarm, which removes it, and then idles the main looper so the
 * receiver's work is done. A scheduled alarm seen afterwards therefore shows that the receiver
 * rescheduled itself. The alarm watch ends only when the switch is turned off.
 */
package com.prinovia.demo

import android.app.AlarmManager
import android.app.Application
import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VigiaTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarmas = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun antes() = reiniciarGps()

    // Suena la alarma que está puesta, y la quita.
    private fun sonar() {
        alarmas.fireAlarm(alarmas.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun levantaElServicioMientrasElInterruptorEsteEncendido() {
        Ajustes.guardarGps(app, "tok")
        Vigia.programar(app)
        sonar()
        assertEquals(GpsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(alarmas.peekNextScheduledAlarm())

        // con el servicio corriendo no se levanta otro, pero se sigue vigilando
        val servicio = Robolectric.buildService(GpsService::class.java).create().startCommand(0, 1)
        sonar()
        // nextStartedService consumes entries, so the earlier start no longer shows. With the
        // service created and started, the alarm starts nothing new.
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull(alarmas.peekNextScheduledAlarm())

        servicio.destroy()
        // Android no deja levantarlo desde el fondo: queda el motivo, y se sigue vigilando.
        Vigia().onReceive(object : ContextWrapper(app) {
            override fun startForegroundService(i: Intent): ComponentName? =
                throw ForegroundServiceStartNotAllowedException("en segundo plano")
        }, null)
        assertEquals("No se pudo encender el GPS. Abra la app.", GpsService.error)
        assertNotNull(alarmas.peekNextScheduledAlarm())

        Ajustes.apagarGps(app)
        sonar()
        // With the switch off the alarm starts nothing and leaves no new alarm, which ends the
        // watch.
        assertNull(shadowOf(app).nextStartedService)
        assertNull(alarmas.peekNextScheduledAlarm())
    }
}
