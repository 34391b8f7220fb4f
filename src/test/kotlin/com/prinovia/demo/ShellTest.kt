/*
 * Tests the shell that MainActivity builds around its WebView: its settings and first URL, link
 * handling, the photo chooser, geolocation prompts and the back key. Each test gets a new activity
 * that the field initializers take through full setup. The tests call the WebViewClient and
 * WebChromeClient that shadowOf(w) returns directly, passing hand-built requests and chooser
 * parameters. Results are read as started intents or as values passed to callbacks.
 */
package com.prinovia.demo

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.MotorWebView

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * Built once per test, because JUnit creates a new ShellTest for each test method.
     */
    private val control: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()
    private val a = control.get()
    private val w = web(a)

    @Test
    fun abreLaAppWeb() {
        val s = w.settings
        assertEquals("https://app.example/mensajero", shadowOf(w).lastLoadedUrl)
        assertTrue(s.javaScriptEnabled)
        assertTrue(s.domStorageEnabled)
        assertTrue(s.userAgentString.endsWith(" EnviosApp/1"))
        // An opaque dark ARGB background, compared as the signed Int the shadow returns.
        assertEquals(0xFF14161F.toInt(), shadowOf(w).backgroundColor)
        assertTrue(shadowOf(w).getJavascriptInterface("EnviosApp") is MainActivity.Puente)
    }

    /**
     * A main-frame GET with a user gesture; only the URL varies between calls.
     */
    private fun pedido(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun losEnlacesDeFueraSeAbrenAparte() {
        val cliente = shadowOf(w).webViewClient
        // false keeps the page's own https origin inside the WebView and starts nothing. Another
        // host, or the same host over http, is handed to ACTION_VIEW outside the app.
        assertFalse(cliente.shouldOverrideUrlLoading(w, pedido("https://app.example/pedido/7")))
        assertNull(shadowOf(a).nextStartedActivity)

        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://maps.example/?q=1")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("http://app.example/pedido/7")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)

        // tel: links become ACTION_DIAL with the number kept, which opens the dialer without
        // calling.
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("tel:+5491100000000")))
        val marcar = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, marcar.action)
        assertEquals("tel:+5491100000000", marcar.dataString)
    }

    /**
     * An image chooser with capture enabled, the shape of a delivery-photo request.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = true
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun laFotoDeLaEntregaVuelveALaPagina() {
        // Robolectric has no WebView engine, and the chooser result is parsed through
        // WebViewFactory, so the stub must be installed first.
        MotorWebView.instalar()
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera intent resolves.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Foto" } })
        val recibido = ArrayList<Array<Uri>?>()
        val chrome = shadowOf(w).webChromeClient

        assertTrue(chrome.onShowFileChooser(w, { recibido.add(it) }, params))
        val camara = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.action)
        @Suppress("DEPRECATION")
        val uri = camara.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.prinovia.demo.archivos", uri.authority)
        a.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        // RESULT_OK with no data intent: the page still receives the URI the camera wrote to.
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(uri), recibido.single())

        // Si el repartidor cancela, la página recibe null.
        chrome.onShowFileChooser(w, { recibido.add(it) }, params)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED, null)
        assertEquals(2, recibido.size)
        assertNull(recibido[1])
    }

    @Test
    fun elMapaPideLaUbicacionDelTelefono() {
        val respuestas = ArrayList<Pair<String, Boolean>>()
        val cb = GeolocationPermissions.Callback { o, permitir, _ -> respuestas.add(o to permitir) }
        val chrome = shadowOf(w).webChromeClient

        chrome.onGeolocationPermissionsShowPrompt("https://otro.example", cb)
        // Another origin is refused at once, without any permission request.
        assertEquals("https://otro.example" to false, respuestas.last())

        // Sin permiso se pregunta primero, y la respuesta decide.
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", cb)
        val pedido = shadowOf(a).lastRequestedPermission
        assertTrue(pedido.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
        // Still one answer: the prompt waits for the permission result before calling back.
        assertEquals(1, respuestas.size)
        shadowOf(a.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size))
        assertEquals("https://app.example" to true, respuestas.last())

        // With the permission already held, the app origin is answered true at once.
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", cb)
        assertEquals(3, respuestas.size)
        assertEquals("https://app.example" to true, respuestas.last())

        // Con el permiso dado, un origen que solo contiene el nombre, o que no es https, no lo recibe.
        chrome.onGeolocationPermissionsShowPrompt("https://app.example.otro.example", cb)
        assertEquals("https://app.example.otro.example" to false, respuestas.last())
        chrome.onGeolocationPermissionsShowPrompt("http://app.example", cb)
        assertEquals("http://app.example" to false, respuestas.last())
    }

    @Test
    fun atrasVuelveEnLaPaginaOSale() {
        // La página pasó del inicio a un pedido.
        shadowOf(w).pushEntryToHistory("https://app.example/mensajero")
        shadowOf(w).pushEntryToHistory("https://app.example/pedido/7")
        // The WebView history has two entries, so the first back goes back inside the page.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertFalse(a.isFinishing)
        // goBackInvocations stays at 1: the second back finds nothing to go back to and finishes
        // the activity instead.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertTrue(a.isFinishing)
    }
}
