/*
 * Stand-in: el motor del WebView, que en el teléfono trae el sistema y Robolectric no tiene.
 * Da solo lo que la app le pide fuera del WebView de Robolectric: leer lo que devolvió el
 * selector de archivos (WebChromeClient.FileChooserParams.parseResult). Una prueba lo instala.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy

object MotorWebView {

    // Lo elegido: el uri que trae la respuesta si se aceptó; nada si se canceló o no trae uri.
    private fun elegidos(resultado: Int, datos: Intent?): Array<Uri>? {
        val uri = if (resultado == Activity.RESULT_OK) datos?.data else null
        return if (uri != null) arrayOf(uri) else null
    }

    fun instalar() {
        val estaticos = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, m, args ->
            if (m.name == "parseFileChooserResult") elegidos(args[0] as Int, args[1] as Intent?)
            else throw UnsupportedOperationException(m.name)
        }
        // Any provider or Statics call other than getStatics and parseFileChooserResult throws
        // here, whereas the system WebView engine implements them.
        val motor = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebViewFactoryProvider::class.java)) { _, m, _ ->
            if (m.name == "getStatics") estaticos else throw UnsupportedOperationException(m.name)
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance")
            .apply { isAccessible = true }.set(null, motor)
    }
}
