/*
 * Hosts the courier web app full-screen in a single WebView and covers what the WebView can't do
 * alone. Links that leave the site go to other apps, file inputs open the camera or a picker, and
 * the page's geolocation prompts map onto Android location permission. The page starts and stops
 * tracking through the Puente bridge, whose calls move to the UI thread, ask for any missing
 * permissions, then hand a token to GpsService. Each pending request (file chooser, geolocation
 * prompt, start token) waits in a field until onActivityResult or onRequestPermissionsResult
 * finishes it, matched by request code. After tracking starts, and on each resume while Ajustes
 * reports tracking on, revisarFondo walks a three-step setup sheet and shows at most one dialog
 * per call.
 */
package com.prinovia.demo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONException

/**
 * El "shell": reproduce la app web a pantalla completa, entrega la ubicación
 * por un puente nativo (servicio en primer plano) y arregla
 * lo que el WebView capa: notificaciones, archivos/cámara, enlaces externos.
 */
class MainActivity : Activity() {

    /**
     * Set in onCreate and cleared in onDestroy, so onBackPressed must handle null.
     */
    private var web: WebView? = null
    /**
     * The page's pending file-chooser callback; it is answered once, with null on cancel, then
     * cleared.
     */
    private var archivoCb: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI the camera writes to; set whenever intentCamara builds an intent and read in
     * onActivityResult.
     */
    private var fotoUri: Uri? = null
    /**
     * Tracking token held while the permission dialog is open; consumed once in
     * onRequestPermissionsResult.
     */
    private var pendiente: String? = null
    /**
     * Origin and callback of a geolocation prompt waiting on the system location dialog.
     */
    private var geoPendiente: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * Setup steps already shown by this activity instance, so each dialog appears at most once per
     * instance unless configurar clears the set.
     */
    private val yaPedido = HashSet<String>()

    companion object {
        // The codes only need to differ: PEDIR_ARCHIVO is matched in onActivityResult, the other
        // three in onRequestPermissionsResult.
        private const val PEDIR_PERMISOS = 8
        private const val PEDIR_ARCHIVO = 7
        private const val PEDIR_GEO = 10
        private const val PEDIR_FONDO = 9
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val v = WebView(this)
        web = v

        // Fondo oscuro para que al abrir no se vea blanco
        v.setBackgroundColor(Color.parseColor("#14161F"))

        val s = v.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.setSupportZoom(false)
        s.setGeolocationEnabled(true)
        // Appends a marker to the default user agent, which the page can read.
        s.setUserAgentString(s.getUserAgentString() + " EnviosApp/1")

        // El puente del GPS en segundo plano
        v.addJavascriptInterface(Puente(), "EnviosApp")

        // Enlaces de fuera del sitio (mensajes, mapas, teléfono) se abren aparte
        v.setWebViewClient(object : WebViewClient() {
            public override fun shouldOverrideUrlLoading(w: WebView,
                                                         r: WebResourceRequest): Boolean {
                val u = r.getUrl()
                // Returning false lets the WebView load same-host https pages itself. Anything
                // else, including http to the same host or another subdomain, goes to abrirFuera,
                // and the WebView load is cancelled.
                return if (esPropio(u)) false else {
                    abrirFuera(u)
                    true
                }
            }
        })

        v.setWebChromeClient(object : WebChromeClient() {

            // === Subir foto de la entrega (abre la cámara) ===
            public override fun onShowFileChooser(
                w: WebView, cb: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A chooser still open from an earlier request is answered with null first, so the
                // page is not left waiting on a callback that will never fire.
                archivoCb?.onReceiveValue(null)
                archivoCb = cb
                val intentGaleria = params.createIntent()
                val intentCam = intentCamara()

                // The picker built from the page's input is the chooser's main target; the camera
                // intent, when there is one, is added as an extra option.
                val selector = Intent.createChooser(intentGaleria, "Foto de la entrega")
                if (intentCam != null) {
                    selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(intentCam))
                }

                return try {
                    try {
                        // When the input asks for capture and a camera app resolved, the camera
                        // opens directly; otherwise the chooser opens. If launching fails, the
                        // inner catch falls back to the plain picker.
                        val intento = if (intentCam != null && params.isCaptureEnabled)
                            intentCam else selector
                        startActivityForResult(intento, PEDIR_ARCHIVO)
                    } catch (ignorada: Exception) {
                        startActivityForResult(intentGaleria, PEDIR_ARCHIVO)
                    }
                    true
                } catch (e: Exception) {
                    // Reached only if the fallback also fails: clearing the callback and returning
                    // false tells the WebView the chooser was not handled.
                    archivoCb = null
                    false
                }
            }

            // === GPS del teléfono para el mapa del pedido ===
            public override fun onGeolocationPermissionsShowPrompt(
                origen: String, callback: GeolocationPermissions.Callback
            ) {
                // Como en los enlaces: solo https a este mismo host.
                if (!esPropio(Uri.parse(origen))) {
                    // Origins outside the app's own https host are denied, and with retain=false
                    // nothing is remembered.
                    callback.invoke(origen, false, false)
                    return
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    // Already granted: the prompt is answered at once but not remembered, so the
                    // next prompt checks the permission again.
                    callback.invoke(origen, true, false)
                } else {
                    // The callback waits here until onRequestPermissionsResult with PEDIR_GEO
                    // answers it.
                    geoPendiente = Pair(origen, callback)
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION), PEDIR_GEO)
                }
            }
        })

        setContentView(v)
        v.loadUrl("https://app.example/mensajero")
    }

    // ===== Cámara: archivo temporal + intent de captura =====
    private fun intentCamara(): Intent? {
        // Returns null when no app handles image capture, or on any error; onShowFileChooser then
        // offers only the picker.
        return try {
            val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (cam.resolveActivity(packageManager) == null) return null
            val dir = File(cacheDir, "fotos").apply { mkdirs() }
            // Deletes photos older than 24 h (24*60*60*1000 = 86,400,000 ms), so the cache folder
            // does not grow with every delivery.
            dir.listFiles()?.forEach { f ->
                if (System.currentTimeMillis() - f.lastModified() > 24 * 60 * 60 * 1000) f.delete()
            }
            // The millisecond timestamp keeps file names distinct between captures.
            val archivo = File(dir, "entrega-${System.currentTimeMillis()}.jpg")
            // The authority has to match a FileProvider declared with that name, or getUriForFile
            // throws and the method returns null.
            val uri = FileProvider.getUriForFile(this, "$packageName.archivos", archivo)
            fotoUri = uri
            cam.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // These grants let the camera app write to the URI.
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            cam
        } catch (e: Exception) { null }
    }

    // https a este mismo host: lo que se queda en el WebView y lo que puede usar el GPS.
    private fun esPropio(u: Uri): Boolean =
        "https".equals(u.getScheme()) && "app.example".equals(u.getHost())

    private fun abrirFuera(u: Uri) {
        try {
            // tel: links open the dialer with the number filled in rather than placing a call; if
            // no app can handle a link, the exception is swallowed and nothing happens.
            startActivity(if (u.getScheme().equals("tel")) Intent(Intent.ACTION_DIAL, u)
                          else Intent(Intent.ACTION_VIEW, u))
        } catch (e: Exception) { }
    }

    @Deprecated("Se usa para Android viejos")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PEDIR_ARCHIVO) {
            var resultados: Array<Uri>? =
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            val foto = fotoUri
            // With EXTRA_OUTPUT the camera returns no data, so parseResult yields null and the
            // saved fotoUri is used instead, but only on RESULT_OK and when the file has content.
            // Example: a capture that wrote nothing gives a size of 0 (an exception also gives 0),
            // so the page receives null.
            if (resultados == null && resultCode == Activity.RESULT_OK && foto != null) {
                val tamano = try {
                    contentResolver.openFileDescriptor(foto, "r")?.use { it.statSize } ?: 0L
                } catch (e: Exception) { 0L }
                if (tamano > 0) resultados = arrayOf(foto)
            }
            // The callback is always answered, with null on cancel, and both fields are reset for
            // the next chooser.
            archivoCb?.onReceiveValue(resultados)
            archivoCb = null
            fotoUri = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Se usa para Android viejos")
    public override fun onBackPressed() {
        val w = web
        // Back first steps through the WebView history; the activity closes only at its start.
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    public override fun onDestroy() {
        // After destroy the field is nulled, so onBackPressed no longer touches the released view.
        web?.destroy()
        web = null
        super.onDestroy()
    }

    // ===== Configuración (batería + AUTOSTART + app de arranque al prender) =====
    private fun tieneFondo(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    // Al volver de Ajustes: si aún falta un punto, muestra el siguiente.
    public override fun onResume() {
        super.onResume()
        // Runs on every return to the activity, including coming back from Settings, so the sheet
        // moves on to the next missing step.
        if (Ajustes.gpsEncendido(this)) revisarFondo(false)
    }

    // Hoja de configuración. force=true la muestra aunque ya se haya pedido (botón del repartidor)
    private fun revisarFondo(force: Boolean) {
        if (isFinishing) return
        // Sin el permiso básico no se muestra nada.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) return

        val hoy = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date())
        val sp = Ajustes.prefs(this)
        if (!force) {
            // Without force the sheet runs once a day. The first call writes today's date; later
            // calls that day return unless this instance has already shown a step (yaPedido not
            // empty). That lets the sheet go from step 1 to 2 to 3 as the user comes back from
            // Settings, while a new activity later the same day shows nothing.
            if (sp.getString("fondoAvisado", "") == hoy && yaPedido.isEmpty()) return
            sp.edit().putString("fondoAvisado", hoy).apply()
        }

        // 1) Ubicación "Todo el tiempo" (para que se vea aunque apague la pantalla)
        if (!tieneFondo() && (force || yaPedido.add("fondo"))) {
            // From Android 11 the request dialog no longer offers an "all the time" choice, so the
            // user is sent to app settings; on Android 10 the permission is requested directly.
            // Below 10, tieneFondo is true and this step is skipped.
            val modernoBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            AlertDialog.Builder(this)
                .setTitle("Paso 1 de 3: ubicación todo el tiempo")
                .setMessage(
                    if (modernoBg)
                        "Para que la mensajería y sus clientes vean la moto aunque apague la pantalla:\n\n" +
                        "1. Toque «Abrir ajustes».\n" +
                        "2. Entre a «Permisos» y luego a «Ubicación».\n" +
                        "3. Elija «Permitir todo el tiempo» (o «Permitir siempre»).\n" +
                        "4. Regrese con la flecha de atrás."
                    else "Para que vean la moto aunque apague la pantalla, en la siguiente pantalla elija «Permitir todo el tiempo».")
                .setPositiveButton(if (modernoBg) "Abrir ajustes" else "Continuar") { _, _ ->
                    if (modernoBg) abrirAjustesApp()
                    else requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), PEDIR_FONDO)
                }
                .setNegativeButton("Después", null).show()
            // Each step returns after its dialog, so at most one dialog shows per call; the next
            // one appears on a later call.
            return
        }

        // 2) Excluir de la optimización de batería
        if (!Bateria.sinRestriccion(this) && yaPedido.add("bateria")) {
            // This step has no force check; configurar clears yaPedido first, so the add still
            // succeeds.
            AlertDialog.Builder(this)
                .setTitle("Paso 2 de 3: batería")
                .setMessage("El teléfono va a preguntar si la app puede funcionar en segundo plano. Toque «Permitir».")
                .setPositiveButton("Continuar") { _, _ -> Bateria.pedirSinRestriccion(this) }
                .setNegativeButton("Después", null).show()
            return
        }

        // 3) La app de arranque al prender (MIUI/Honor/Huawei).
        if (Bateria.esMarcaEstricta && (force || !Ajustes.yaPreguntoMarca(this)) &&
            yaPedido.add("marca")) {
            // Recorded before the dialog, so choosing «Después» still counts as asked.
            Ajustes.marcarMarca(this)
            val m = Bateria.marca            // fabricante, para el texto exacto
            // Substring matches on Bateria.marca; for example, a value containing "redmi" gets the
            // Xiaomi text, and any other strict maker gets the generic text.
            val pasos = when {
                m.contains("honor") || m.contains("huawei") ->
                    "Busque Envíos, apague «Administrar automáticamente» y deje encendidos los 3: Inicio automático, Inicio secundario y Ejecutar en segundo plano."
                m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") ->
                    "Busque Envíos y encienda «Inicio automático». Luego, en Ahorro de batería, elija «Sin restricciones»."
                else -> "Busque Envíos y permita que se inicie sola y funcione en segundo plano."
            }
            AlertDialog.Builder(this)
                .setTitle("Paso 3 de 3: que el teléfono no cierre la app")
                .setMessage(pasos)
                .setPositiveButton("Abrir") { _, _ -> Bateria.abrirInicioAutomatico(this) }
                .setNegativeButton("Después", null).show()
        }
    }

    private fun abrirAjustesApp() {
        try {
            // Opens this app's details page in Settings; failure is ignored.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) { }
    }

    // ===== Puente JavaScript =====
    inner class Puente {

        /**
         * JavascriptInterface methods run on a WebView background thread, so calls that touch UI
         * or start the service move to the main thread.
         */
        @JavascriptInterface
        fun iniciarGps(token: String) { runOnUiThread { pedirYArrancar(token) } }

        @JavascriptInterface
        fun detenerGps() { runOnUiThread { GpsService.detener(this@MainActivity) } }

        /**
         * Answers directly on the bridge thread, without runOnUiThread.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun estadoGps(): String = GpsService.estado()

        // El repartidor pide abrir de nuevo la hoja de configuración
        @JavascriptInterface
        fun configurar() {
            runOnUiThread {
                // Reabrir TODO: olvida lo ya pedido y exige confirmar la marca otra vez
                yaPedido.clear()
                // Clearing both makes step 3 eligible again; force=true also skips the daily gate
                // and the already-shown check for step 1.
                Ajustes.olvidarMarca(this@MainActivity)
                revisarFondo(true)
            }
        }
    }

    private fun pedirYArrancar(token: String) {
        // An empty token is ignored, and no permission is requested.
        if (token.isEmpty()) return
        val lista = ArrayList<String>()
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            lista.add(Manifest.permission.ACCESS_FINE_LOCATION)
            lista.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip it.
        // Example: on API 34 with location granted but notifications not, the list holds just that
        // one permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            lista.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (lista.isNotEmpty()) {
            // The token waits in pendiente for the result; when nothing is missing, tracking
            // starts at once.
            pendiente = token
            requestPermissions(lista.toTypedArray(), PEDIR_PERMISOS)
        } else arrancar(token)
    }

    public override fun onRequestPermissionsResult(requestCode: Int,
                                                   permissions: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Whatever the user answered, the sheet runs again so it can move to the next step.
        if (requestCode == PEDIR_FONDO) {      // el usuario lo concedió o se lo negó
            revisarFondo(false)
            return
        }
        if (requestCode == PEDIR_GEO) {        // permiso de GPS para el mapa del pedido
            val g = geoPendiente
            geoPendiente = null
            // The pending prompt is answered with the current fine-location state rather than the
            // results array, so coarse-only counts as denied.
            g?.second?.invoke(g.first,
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED, false)
            return
        }
        if (requestCode != PEDIR_PERMISOS) return
        // A PEDIR_PERMISOS result with no waiting token is ignored; clearing the token means a
        // repeated result cannot start tracking twice.
        val token = pendiente ?: return
        pendiente = null
        // Only fine location decides: a denied notification permission does not block starting,
        // while coarse alone leads to the error and the dialog.
        val preciso = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (preciso) arrancar(token) else {
            GpsService.error = "La app no tiene permiso de ubicación."
            AlertDialog.Builder(this)
                .setTitle("Falta el permiso de ubicación")
                .setMessage("Sin este permiso no se ve la moto. Toque «Abrir ajustes», luego Permisos › Ubicación › Permitir.")
                .setPositiveButton("Abrir ajustes") { _, _ -> abrirAjustesApp() }
                .setNegativeButton("Ahora no", null).show()
        }
    }

    private fun arrancar(token: String) {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // The dialog does not stop the flow: the service starts even with GPS off, and the button
        // only opens location settings.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder(this)
                .setTitle("Encienda la ubicación")
                .setMessage("La ubicación del teléfono está apagada. Enciéndala para que se vea la moto.")
                .setPositiveButton("Encender") { _, _ ->
                    try { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                    catch (e: Exception) { }
                }
                .setNegativeButton("Ahora no", null).show()
        }
        GpsService.iniciar(this, token)
        // The setup sheet then runs, subject to its daily gate.
        revisarFondo(false)
    }
}
