/*
 * Stands in for the app's backend and site (https://backend.example), which can't be reached
 * here: the endpoints that ru.dallatec.model.server.Api declares, and a plain page for any other
 * path, which gives a device_uuid cookie to a request that has none. The minimum version of each
 * platform is a setting "platform=version[,forced[,contact e-mail]]"; tokens are kept against the
 * device_uuid cookie of the request. Listens on 127.0.0.1 only.
 */
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import ru.dallatec.model.data.ServerResult
import ru.dallatec.model.data.Version

class Backend {
    val versions = ConcurrentHashMap<String, Version>()

    /** Keyed by "<device_uuid>/<form field>", e.g. "1f0c…/firebase_token". */
    val tokens = ConcurrentHashMap<String, String>()

    private val gson = Gson()
    private lateinit var server: HttpServer

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun configure(setting: String) = apply {
        val (platform, values) = setting.split("=", limit = 2)
        val parts = values.split(",")
        versions[platform] = Version(parts[0], parts.getOrNull(1) == "true", parts.getOrNull(2))
    }

    fun start(port: Int = 0) = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val device = Regex("device_uuid=([^;]*)").find(exchange.requestHeaders.getFirst("Cookie") ?: "")
            ?.groupValues?.get(1)
        val field = TOKEN_FIELDS[path]
        when {
            path == "/platforms/get-min-version" -> {
                val version = versions[fields(exchange.requestURI.rawQuery)["platform"]]
                if (version == null) answer(exchange, 404, ServerResult(status = "unknown platform"))
                else answer(exchange, 200, version)
            }
            field != null && exchange.requestMethod == "POST" -> {
                val token = fields(exchange.requestBody.readBytes().decodeToString())[field]
                if (!token.isNullOrBlank()) {
                    tokens["$device/$field"] = token
                    println("backend: $field $token for device_uuid $device")
                }
                answer(exchange, 200, ServerResult(success = !token.isNullOrBlank()))
            }
            else -> {
                if (device == null) {
                    exchange.responseHeaders.add("Set-Cookie", "device_uuid=${UUID.randomUUID()}; Path=/")
                }
                send(exchange, 200, "text/html", "<html><body><h1>Выписки ЕГРН</h1><p>$path</p></body></html>")
            }
        }
    }

    private fun fields(encoded: String?): Map<String, String> =
        (encoded ?: "").split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun answer(exchange: HttpExchange, status: Int, body: Any) =
        send(exchange, status, "application/json", gson.toJson(body))

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        val TOKEN_FIELDS = mapOf("/api/firebase/save_token" to "firebase_token", "/api/huawei/save_token" to "huawei_token")
    }
}

/** Arguments: the port, then a setting for each platform, e.g. 8080 android=1.2.0,false,mail@company.example */
fun main(args: Array<String>) {
    val backend = Backend().start(args[0].toInt())
    args.drop(1).forEach { backend.configure(it) }
    println("backend: listening at ${backend.url}")
}
