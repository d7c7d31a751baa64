/*
 * Test-only HTTP plumbing: serveVersion starts the loopback server on first use and afterwards
 * only swaps the stored text. Https requests for the portal host go to plain http on that server,
 * and all other https requests keep the JDK's own handler.
 */
package com.aldedor.android

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

// Serves the portal's app_version.txt from loopback and routes the portal's host to it.
// The factory is set once per JVM, so what is served lives in a system property every sandbox sees.
object Portal {
    private const val VERSION = "test.portal.app_version"

    fun serveVersion(content: String?) {
        // The port property doubles as the started flag, so the server and the factory are set up
        // once.
        if (System.getProperty("test.portal.port") == null) start()
        // Clearing the property makes the handler answer 404.
        if (content == null) System.clearProperty(VERSION) else System.setProperty(VERSION, content)
    }

    private fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/app_version.txt") { exchange ->
            val body = System.getProperty(VERSION)?.toByteArray()
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("test.portal.port", server.address.port.toString())

        // Made before the factory is installed, so it holds the JDK https handler; a URL built
        // against it from an https spec reuses that handler instead of the factory's.
        val jdkHttps = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) =
                    if (u.host == "app.portal.example") {
                        // u.file keeps both path and query.
                        URL("http", InetAddress.getLoopbackAddress().hostAddress, System.getProperty("test.portal.port").toInt(), u.file).openConnection()
                    } else {
                        URL(jdkHttps, u.toString()).openConnection()
                    }
            }
        }
    }
}
