/*
 * Stand-in for the app's server (Constants.serverUrl), which can't be reached here. It is a licence
 * server, so it always refuses: a POST of the activation form (cmd, code, dm, ui) to the base
 * address is kept and answered with {"status":0}, encrypted as the app decrypts it (RNCryptor data
 * format v3 in Base64, with the request's ui as the password, through JNCryptor). A POST to
 * tg/?msg=... keeps the message and answers 200. It listens on a free port of 127.0.0.1; point the
 * app at it with the system property prokat.serverUrl = url.
 */
package licenceserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.cryptonode.jncryptor.AES256JNCryptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class LicenceServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The activation forms received, field by field. */
    val activations = CopyOnWriteArrayList<Map<String, String>>()

    /** The channel messages received. */
    val messages = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/prokat/"

    init {
        server.createContext("/prokat/tg/") { ex ->
            messages += parseForm(ex.requestURI.rawQuery ?: "")["msg"] ?: ""
            reply(ex, "")
        }
        server.createContext("/prokat/") { ex ->
            val form = parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8))
            activations += form
            val sealed = AES256JNCryptor().encryptData("{\"status\":0}".toByteArray(), (form["ui"] ?: "").toCharArray())
            reply(ex, Base64.getEncoder().encodeToString(sealed))
        }
        server.start()
    }

    private fun parseForm(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
        val (key, value) = (it.split("=", limit = 2) + "").take(2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun reply(ex: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
