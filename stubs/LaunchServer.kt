// Stand-in for the launch server, which can't be had here: a loopback HTTP server whose /start answers, per
// request, the URL it was given (an empty body when given none). The app's https requests are sent to it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

object LaunchServer {
    @Volatile var url: String? = null
    private var server: HttpServer? = null
    private val loopback = InetAddress.getLoopbackAddress()

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", loopback.hostAddress, server!!.address.port, u.file).openConnection()
            }
        }
    }

    fun start() {
        server = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
            createContext("/start") { exchange ->
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { it.write((url ?: "").toByteArray()) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }
}
