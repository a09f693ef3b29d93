// Stand-in for the shop's API server, which can't be had here: the login and file upload that
// MainActivity calls, on 127.0.0.1. Run: mvn -q compile exec:java -Dexec.mainClass=server.ApiServerKt
// -Dexec.args="API_USER API_KEY PORT UPLOAD_DIR"
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class ApiServer(private val apiUser: String, private val apiKey: String, private val uploadDir: File) {
    private val tokens = mutableSetOf<String>()

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/login") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").associate {
                val pair = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
                pair[0] to pair.getOrElse(1) { "" }
            }
            if (form["apiUser"] == apiUser && form["apiKey"] == apiKey) {
                val token = UUID.randomUUID().toString()
                synchronized(tokens) { tokens.add(token) }
                answer(exchange, 200, mapOf("wkToken" to token))
            } else {
                answer(exchange, 401, mapOf("error" to true, "msg" to "Wrong API user or key"))
            }
        }
        server.createContext("/api/upload") { exchange ->
            val parts = multipart(exchange)
            val token = parts["wkToken"]?.second?.let { String(it) }
            val file = parts["file_"]
            if (token == null || !synchronized(tokens) { token in tokens }) {
                answer(exchange, 200, mapOf("error" to true, "msg" to "Invalid token"))
            } else if (file?.first == null) {
                answer(exchange, 200, mapOf("error" to true, "msg" to "No file in the part file_"))
            } else {
                val name = File(file.first!!).name
                uploadDir.mkdirs()
                File(uploadDir, name).writeBytes(file.second)
                answer(exchange, 200, mapOf("error" to false, "msg" to "$name uploaded"))
            }
        }
        server.start()
        return server
    }

    // The parts of a multipart/form-data body by name: each part's file name (null if none) and its bytes
    private fun multipart(exchange: HttpExchange): Map<String, Pair<String?, ByteArray>> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) {
            return emptyMap()
        }
        // ISO-8859-1 keeps each byte as one char, so file contents come back unchanged
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val headers = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            name to Pair(fileName, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun answer(exchange: HttpExchange, status: Int, body: Map<String, Any>) {
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = ApiServer(args[0], args[1], File(args.getOrElse(3) { "uploads" })).start(args.getOrElse(2) { "8099" }.toInt())
    println("API server on http://127.0.0.1:${server.address.port}/")
}
