package com.prinovia.demo

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShellTest {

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
        assertEquals(0xFF14161F.toInt(), shadowOf(w).backgroundColor)
        assertTrue(shadowOf(w).getJavascriptInterface("EnviosApp") is MainActivity.Puente)
    }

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
        assertFalse(cliente.shouldOverrideUrlLoading(w, pedido("https://app.example/pedido/7")))
        assertNull(shadowOf(a).nextStartedActivity)

        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://maps.example/?q=1")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("http://app.example/pedido/7")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)

        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("tel:+5491100000000")))
        val marcar = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, marcar.action)
        assertEquals("tel:+5491100000000", marcar.dataString)
    }

    @Test
    fun atrasVuelveEnLaPaginaOSale() {
        // La página pasó del inicio a un pedido.
        shadowOf(w).pushEntryToHistory("https://app.example/mensajero")
        shadowOf(w).pushEntryToHistory("https://app.example/pedido/7")
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertFalse(a.isFinishing)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertTrue(a.isFinishing)
    }
}
