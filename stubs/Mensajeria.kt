/*
 * Stand-in: el servidor de la mensajería (https://mensajeria.example/api/m/pos), que aquí no se
 * puede tener. Escucha HTTPS en el puerto 443 de este equipo (stubs/hosts le da el nombre) con la
 * llave de javax.net.ssl.keyStore, que pom.xml genera. Toma POST /api/m/pos con {"puntos":[...]} y
 * "Authorization: Bearer <token>": guarda los puntos de los tokens que se le dieron y responde 200;
 * a cualquier otro token, 401.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.Collections
import javax.net.ssl.SSLContext
import org.json.JSONObject

class Mensajeria(vararg tokens: String) : AutoCloseable {

    // los puntos recibidos de cada token
    val puntos: Map<String, MutableList<JSONObject>> =
        tokens.associateWith { Collections.synchronizedList(ArrayList<JSONObject>()) }

    private val servidor = HttpsServer.create(InetSocketAddress(443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/api/m/pos") { atender(it) }
        start()
    }

    private fun atender(x: HttpExchange) {
        val cuerpo = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val lista = puntos[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        val codigo = when {
            x.requestMethod != "POST" -> 405
            lista == null -> 401
            else -> {
                val arr = JSONObject(cuerpo).getJSONArray("puntos")
                for (i in 0 until arr.length()) lista.add(arr.getJSONObject(i))
                200
            }
        }
        x.sendResponseHeaders(codigo, -1)
        x.close()
    }

    override fun close() = servidor.stop(0)
}
