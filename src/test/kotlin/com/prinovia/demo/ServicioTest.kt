/*
 * Tests the filtering, queueing and sending of GpsService, with points fed straight into
 * onLocationChanged. Sending starts from the service's tick, which tic advances by idling the main
 * looper for 3 s. The send then runs on another thread, so the tests wait on the static fields
 * ultimoEnvio or error. Inside a Mensajeria use block, points sent with its tokens are recorded.
 * Outside one, no server listens.
 */
package com.prinovia.demo

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Mensajeria

// GpsService creado y arrancado como lo hace Android; los puntos llegan por su LocationListener.
@RunWith(RobolectricTestRunner::class)
class ServicioTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun antes() {
        reiniciarGps()
        Ajustes.guardarGps(app, "tok")
    }

    private fun arrancar() = Robolectric.buildService(GpsService::class.java).create().startCommand(0, 1)

    // El tic del servicio corre cada 3 s.
    private fun tic() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test
    fun filtraLosPuntos() {
        val s = arrancar().get()
        s.onLocationChanged(punto(-34.6000, -58.4, 10f, 1_000))
        s.onLocationChanged(punto(-34.6010, -58.4, 60f, 6_000))    // impreciso
        s.onLocationChanged(punto(-34.6100, -58.4, 10f, 8_000))    // 1,1 km en 7 s
        s.onLocationChanged(punto(-34.60002, -58.4, 10f, 9_000))   // quieto: 2 m
        // Only the first point is queued. The others are refused for 60 m accuracy, for a speed of
        // about 160 m/s, and for 2 m of movement.
        assertEquals(1, GpsService.enCola)
        s.onLocationChanged(punto(-34.6010, -58.4, 10f, 21_000))   // 111 m en 20 s
        assertEquals(2, GpsService.enCola)
    }

    @Test
    fun mandaLaColaConElToken() {
        Mensajeria("tok").use { m ->
            val s = arrancar().get()
            s.onLocationChanged(punto(-34.6, -58.4, 10f, 1_000))
            tic()
            esperar { GpsService.ultimoEnvio > 0 }
            assertEquals(-34.6, m.puntos.getValue("tok").single().getDouble("lat"), 0.0)
            assertEquals(0, GpsService.enCola)
        }
    }

    @Test
    fun guardaHasta2000PuntosYLosMandaDe100() {
        Mensajeria("tok").use { m ->
            val s = arrancar().get()
            // 2001 points spaced 0.001° (about 111 m) and 20 s apart, so all of them pass the
            // filter. The queue keeps 2000 by dropping the oldest, the point at time 0.
            for (i in 0..2000) s.onLocationChanged(punto(-34.6 + i * 0.001, -58.4, 10f, i * 20_000L))
            assertEquals(2000, GpsService.enCola)
            tic()
            esperar { GpsService.ultimoEnvio > 0 }
            val recibidos = m.puntos.getValue("tok")
            // One send takes 100 points, oldest first, starting at 20 000 ms. That leaves 1900
            // queued.
            assertEquals(100, recibidos.size)
            // el más viejo se descartó
            assertEquals(20_000L, recibidos[0].getLong("t"))
            assertEquals(1900, GpsService.enCola)
        }
    }

    @Test
    fun sinServidorSeQuedanYConTokenVencidoSeApaga() {
        val primero = arrancar()
        primero.get().onLocationChanged(punto(-34.6, -58.4, 10f, 1_000))
        tic()
        // No server is running, so the POST fails. The point stays queued and the error reports no
        // internet.
        esperar { GpsService.error != null }
        assertEquals("Sin internet. Los puntos se guardan y se mandan después.", GpsService.error)
        assertEquals(1, GpsService.enCola)
        primero.destroy()

        Mensajeria("otro").use {
            val s = arrancar().get()
            // The stub answers 401 to tok, so the queue is emptied, the switch goes off and the
            // service stops itself. The looper is idled inside the wait so work posted to the main
            // thread can run.
            esperar { shadowOf(Looper.getMainLooper()).idle(); !Ajustes.gpsEncendido(app) }
            assertEquals("Su sesión venció. Abra la app y ponga su PIN.", GpsService.error)
            assertEquals(0, GpsService.enCola)
            assertTrue(shadowOf(s).isStoppedBySelf)
        }
    }

    @Test
    fun laColaSobreviveAlServicio() {
        val primero = arrancar()
        primero.get().onLocationChanged(punto(-34.6, -58.4, 10f, 1_000))
        primero.destroy()
        Mensajeria("tok").use { m ->
            arrancar()
            esperar { GpsService.ultimoEnvio > 0 }
            assertEquals(-34.6, m.puntos.getValue("tok").single().getDouble("lat"), 0.0)
        }
    }

    @Test
    fun elAvisoSigueElEstado() {
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun aviso() = nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        Ajustes.guardarGps(app, "")   // sin sesión todavía: no se manda nada
        val s = arrancar().get()
        // Notification 1 follows the state: no fix yet, then a queued point with no token, then
        // points sent.
        assertEquals("Buscando señal de GPS…", aviso())
        s.onLocationChanged(punto(-34.6, -58.4, 10f, 1_000))
        tic()
        assertEquals("Esperando para enviar la ubicación…", aviso())

        Mensajeria("tok").use {
            Ajustes.guardarGps(app, "tok")
            tic()
            esperar { GpsService.ultimoEnvio > 0 }
            // A second tic refreshes the notification after the send finished on the other thread.
            tic()
            assertEquals("Compartiendo su ubicación con la mensajería", aviso())
        }
    }
}
