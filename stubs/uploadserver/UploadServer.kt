// Stand-in for the app's upload server: takes a (chunked) multipart/form-data POST on 127.0.0.1,
// splits it at the boundary named in Content-Type, and answers with one line for each part.
package uploadserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class UploadServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The body of each request that was answered with 200. */
    val answers = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/upload"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        if (exchange.requestMethod != "POST") {
            return respond(exchange, 405, "${exchange.requestMethod} is not allowed\n")
        }
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val answer = body.split("--$boundary").drop(1).dropLast(1).joinToString("") { part ->
            val (head, content) = part.removePrefix("\r\n").removeSuffix("\r\n").split("\r\n\r\n", limit = 2)
            "${head.replace("\r\n", "; ")}; bytes=${content.length}\n"
        }
        answers.add(answer)
        respond(exchange, 200, answer)
    }

    private fun respond(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
