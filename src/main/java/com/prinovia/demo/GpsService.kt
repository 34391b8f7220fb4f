package com.prinovia.demo

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Servicio en primer plano que toma la ubicación del repartidor, la guarda en una
// cola y la manda por lotes a la mensajería.
class GpsService : Service(), LocationListener {

    companion object {
        private const val AVISO = 1
        private const val CANAL = "gps"

        @Volatile var activo = false
        @Volatile var ultimoEnvio = 0L     // ms del último envío confirmado
        @Volatile var ultimoFix = 0L       // ms del último punto aceptado del GPS
        @Volatile var ultimaPrec = -1f     // metros del último punto
        @Volatile var ultLat = 0.0         // última posición aceptada
        @Volatile var ultLng = 0.0
        @Volatile var enCola = 0
        @Volatile var error: String? = null  // motivo de fallo, visible en el monitor

        fun iniciar(ctx: Context, token: String) {
            Ajustes.guardarGps(ctx, token)
            Vigia.programar(ctx)
            val it = Intent(ctx, GpsService::class.java)
            // On API 26+ startForegroundService requires startForeground soon after, which
            // onStartCommand does before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(it)
            else ctx.startService(it)
        }
        fun detener(ctx: Context) {
            Ajustes.apagarGps(ctx)
            Vigia.cancelar(ctx)
            ctx.stopService(Intent(ctx, GpsService::class.java))
        }

        // estado del servicio en JSON: activo, tiempos, cola, precisión, posición
        // reciente y error si lo hay.
        @Throws(JSONException::class)
        fun estado(): String {
            val o = JSONObject()
                .put("activo", activo)
                .put("ultimoEnvio", ultimoEnvio)
                .put("ultimoFix", ultimoFix)
                .put("enCola", enCola)
            // -1 means no reading yet, so prec is omitted.
            if (ultimaPrec >= 0f) o.put("prec", Math.round(ultimaPrec))
            // la posición solo si es reciente (menos de 2 minutos)
            if (ultimoFix > 0 && System.currentTimeMillis() - ultimoFix < 120_000) {
                o.put("lat", ultLat).put("lng", ultLng)
            }
            error?.let { o.put("error", it) }
            return o.toString()
        }
    }

    private var lm: LocationManager? = null
    private var fused: FusedLocationProviderClient? = null
    private val cola = ArrayList<JSONObject>()
    private val hilo = Executors.newSingleThreadExecutor()
    private val h = Handler(Looper.getMainLooper())
    private var ultimoGuardado: Location? = null  // último punto aceptado
    private var ultimoMandado = 0L                // la última vez que se envió la cola
    private var ultimoReal = 0L                   // último punto recibido del GPS, aceptado o no
    private var ultimoReinicio = 0L
    @Volatile private var enviando = false
    private var textoAviso = ""  // lo que está escrito en el aviso, para repintarlo solo al cambiar
    private var wake: PowerManager.WakeLock? = null

    private val fusedCb = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            // Each location in a batch goes through the same filters as the LocationManager path.
            for (l in r.locations) onLocationChanged(l)
        }
    }

    override fun onCreate() {
        super.onCreate()
        crearCanal()
        cargarCola()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the saved setting is off, a start request only stops the service.
        if (!Ajustes.gpsEncendido(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Setting this first keeps the first tic from repainting the same text.
            textoAviso = "Buscando señal de GPS…"
            val aviso = aviso("Buscando señal de GPS…")
            // On API 29+ a location service must start in the foreground with the location type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
                AVISO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(AVISO, aviso)
        } catch (e: Exception) {
            // If going foreground fails, the service stops and the reason is left in error for the
            // monitor.
            error = "No se pudo encender el GPS. Abra la app."
            stopSelf()
            return START_NOT_STICKY
        }
        // onStartCommand can run again on an already started service. Because activo is set,
        // updates are not registered twice.
        if (!activo) empezar()
        return START_STICKY
    }

    private fun empezar() {
        activo = true
        error = null
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "envios:gps").apply {
                // With reference counting off, one release in onDestroy frees the lock however it
                // was acquired. The 12 h timeout frees it even if onDestroy never runs.
                setReferenceCounted(false)
                acquire(12 * 60 * 60 * 1000L)
            }
        } catch (_: Exception) {}
        pedirUbicacion()
        h.removeCallbacks(tic)
        h.post(tic)
    }

    // Primero el cliente de Google; si no está, el LocationManager básico.
    @SuppressLint("MissingPermission")
    private fun pedirUbicacion() {
        try {
            val fpc = LocationServices.getFusedLocationProviderClient(this)
            val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000L)
                .setMinUpdateIntervalMillis(2000L)
                .setWaitForAccurateLocation(false)
                .build()
            fpc.requestLocationUpdates(req, fusedCb, Looper.getMainLooper())
            fused = fpc
            return
        } catch (_: SecurityException) {
            error = "La app no tiene permiso de ubicación."
            return
        } catch (_: Throwable) {
            // sin el cliente de Google
        }
        // This is reached only when the Google client threw something other than
        // SecurityException.
        fused = null
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            lm!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 0f, this,
                Looper.getMainLooper())
        } catch (_: SecurityException) { error = "La app no tiene permiso de ubicación." }
        catch (_: Exception) {}
        try {
            lm!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000L, 0f, this,
                Looper.getMainLooper())
        } catch (_: Exception) {}
    }

    // apaga las actualizaciones de los dos clientes de ubicación.
    private fun soltarUbicacion() {
        try { fused?.removeLocationUpdates(fusedCb) } catch (_: Throwable) {}
        try { lm?.removeUpdates(this) } catch (_: Exception) {}
    }

    override fun onLocationChanged(l: Location) {
        val ahora = System.currentTimeMillis()
        val prec = if (l.hasAccuracy()) l.accuracy else 999f
        ultimoReal = ahora
        ultimaPrec = prec
        // Descarta puntos con más de 40 m de error, salvo que no haya punto aceptado
        // en 20 s y el error no pase de 100 m.
        if (prec > 40f && !(ahora - ultimoFix > 20_000 && prec <= 100f)) return
        val ug = ultimoGuardado
        if (ug != null) {
            val dist = l.distanceTo(ug)
            // velocidad implícita respecto al punto anterior: se descartan saltos imposibles.
            val dt = (l.time - ug.time) / 1000.0
            // For example, 200 m in 2 s is 100 m/s and is dropped. The gap uses the fix times of
            // the two locations, not the wall clock.
            if (dt > 0.5 && dist > 80f && dist / dt > 45) return   // 45 m/s (~162 km/h)
            // quieto: no se guardan puntos casi iguales
            if (dist < 8f && l.time - ug.time < 15_000) {
                // Refreshing ultimoFix without storing the point keeps a still courier looking
                // current for estado and the notification. It also keeps the 20 s accuracy
                // relaxation from kicking in.
                ultimoFix = ahora
                return
            }
        }
        ultLat = l.latitude
        ultLng = l.longitude
        ultimoFix = ahora
        ultimoGuardado = Location(l)
        val o = JSONObject()
            .put("lat", l.latitude)
            .put("lng", l.longitude)
            .put("t", if (l.time > 0) l.time else ahora)
            .put("acc", prec)
        if (l.hasSpeed()) o.put("vel", l.speed)
        synchronized(cola) {
            cola.add(o)
            // At 2000 queued points the oldest are dropped first.
            while (cola.size > 2000) cola.removeAt(0)
            enCola = cola.size
        }
    }

    // Tic cada 3 s: revisa que lleguen puntos, manda la cola y actualiza el aviso.
    private val tic = object : Runnable {
        override fun run() {
            latido()
            // manda la cola si pasaron más de 10 s desde el último envío
            if (System.currentTimeMillis() - ultimoMandado > 10_000) {
                enviar()
            }
            actualizarAviso()
            guardarCola()  // si el sistema mata el proceso sin onDestroy, la cola sigue en disco
            h.postDelayed(this, 3000L)
        }
    }

    // Actualiza la notificación solo cuando cambia el texto.
    private fun actualizarAviso() {
        val t = System.currentTimeMillis()
        val fix = ultimoFix
        val ult = ultimoEnvio
        // -1 means nothing has been sent yet, which falls outside 0..60.
        val segMandado = if (ult > 0) (t - ult) / 1000 else -1L
        val txt = when {
            error != null -> error!!
            fix == 0L -> "Buscando señal de GPS…"
            segMandado in 0..60 -> "Compartiendo su ubicación con la mensajería"
            else -> "Esperando para enviar la ubicación…"
        }
        if (txt == textoAviso) return
        textoAviso = txt
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(AVISO, aviso(txt))
        } catch (_: Exception) {}
    }

    // Si no llegó ningún punto en dos minutos, vuelve a pedir la ubicación.
    private fun latido() {
        val t = System.currentTimeMillis()
        // Both checks must pass, so updates are re-requested at most once every 2 minutes while no
        // readings arrive.
        if (t - ultimoReal > 120_000 && t - ultimoReinicio > 120_000) {
            ultimoReinicio = t
            soltarUbicacion()
            pedirUbicacion()
        }
    }

    // Manda lotes de 100, quitándolos de la cola al mandarse. En cola se quedan los
    // puntos si algo falla.
    private fun enviar() {
        if (enviando) return
        val lote: List<JSONObject>
        synchronized(cola) {
            if (cola.isEmpty()) return
            // The batch is a copy, so the sent points stay in the queue until a 200 confirms them.
            // On any other result nothing is removed and they are sent again later.
            lote = ArrayList(cola.take(100))
        }
        val token = Ajustes.token(this)
        if (token.isEmpty()) return  // sin sesión
        enviando = true
        // This is stamped before the request, so the tic waits 10 s between attempts whether they
        // succeed or fail. The enviando flag keeps a second request from starting while one is in
        // flight.
        ultimoMandado = System.currentTimeMillis()
        hilo.execute {
            var cx: HttpURLConnection? = null
            try {
                cx = URL("https://mensajeria.example/api/m/pos")
                    .openConnection() as HttpURLConnection
                cx.requestMethod = "POST"
                cx.connectTimeout = 10000
                cx.readTimeout = 20000
                cx.doOutput = true
                cx.setRequestProperty("Content-Type", "application/json")
                cx.setRequestProperty("Authorization", "Bearer $token")
                cx.outputStream.use { it.write(JSONObject().put("puntos", JSONArray(lote))
                    .toString().toByteArray(Charsets.UTF_8)) }
                val code = cx.responseCode
                when {
                    code == 200 -> {
                        synchronized(cola) {
                            // Only the sent points themselves are dropped: points that arrive during
                            // the request stay queued, even if the 2000 cap trimmed the front meanwhile.
                            cola.removeAll(lote)
                            enCola = cola.size
                        }
                        ultimoEnvio = System.currentTimeMillis()
                        error = null
                    }
                    code == 401 -> {
                        // la sesión venció: se vacía la cola y se apaga el GPS.
                        error = "Su sesión venció. Abra la app y ponga su PIN."
                        synchronized(cola) { cola.clear(); enCola = 0 }
                        // The service is stopped on the main looper, off the network thread.
                        // Clearing the queue first means onDestroy deletes the saved file instead
                        // of saving points for an expired session.
                        h.post { Ajustes.apagarGps(this); stopSelf() }
                    }
                    else -> error = "La mensajería no responde. Los puntos se guardan y se mandan después."
                }
            } catch (_: Exception) {
                error = "Sin internet. Los puntos se guardan y se mandan después."
            } finally {
                cx?.disconnect()  // siempre, también cuando la red falla a medias
                enviando = false
            }
        }
    }

    // --- la cola en disco: que no se pierdan puntos al cerrar el servicio ---

    private fun archivoCola() = File(filesDir, "cola.json")

    private fun cargarCola() {
        try {
            val f = archivoCola()
            if (!f.exists()) return
            val arr = JSONArray(f.readText())
            synchronized(cola) {
                for (i in 0 until arr.length()) cola.add(arr.getJSONObject(i))
                enCola = cola.size
            }
            // The file is removed after loading so the same points are not loaded twice. The tic and
            // onDestroy write the queue again.
            f.delete()
        } catch (_: Exception) {}
    }

    private fun guardarCola() {
        try {
            val arr = synchronized(cola) { JSONArray(cola) }
            // An empty queue leaves no file behind.
            if (arr.length() > 0) archivoCola().writeText(arr.toString())
            else archivoCola().delete()
        } catch (_: Exception) {}
    }

    // --- el aviso ---

    private fun crearCanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CANAL,
                "Ubicación mientras reparte",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Aviso fijo mientras la app comparte su ubicación con la mensajería"
                setShowBadge(false)
            })
        }
    }

    private fun aviso(texto: String): Notification {
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CANAL)
                else Notification.Builder(this)
        return b.setSmallIcon(R.drawable.ic_moto)
            .setContentTitle("Envíos · repartiendo")
            .setContentText(texto)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        activo = false
        h.removeCallbacks(tic)
        soltarUbicacion()
        try { wake?.release() } catch (_: Exception) {}
        guardarCola()  // se vuelve a cargar al crear el servicio otra vez
        hilo.shutdown()
        super.onDestroy()
    }

    @Deprecated("Solo para Android viejos")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
