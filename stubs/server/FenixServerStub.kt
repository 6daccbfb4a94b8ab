/*
 * STAND-IN for the FÉNIX Guardián server, which can't be had here. A small HTTP server (the JDK's)
 * for the two calls of FenixGuardianApi, speaking the JSON of the app's network classes:
 * - every request must carry X-Fenix-Guardian-Token equal to its own token, or it answers 401;
 * - POST api/fenix-guardian/denuncias keeps the report in memory and answers ok with a new id;
 * - POST api/fenix-guardian/reputacion answers, for each requested app it holds reports for, an
 *   item computed from those reports, in status EN_OBSERVACION (no technician reviews them here).
 * Start it alone with the README's command; tests start it in-process.
 */
package com.quameto.guardian.stubs

import com.google.gson.Gson
import com.quameto.guardian.BuildConfig
import com.quameto.guardian.network.GuardianReportRequest
import com.quameto.guardian.network.GuardianReportResponse
import com.quameto.guardian.network.GuardianReputationItem
import com.quameto.guardian.network.GuardianReputationRequest
import com.quameto.guardian.network.GuardianReputationResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI

class FenixServerStub(private val token: String, port: Int) {
    private val gson = Gson()
    private val reports = mutableListOf<Pair<Long, GuardianReportRequest>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The reports received so far, in order. */
    val receivedReports: List<GuardianReportRequest> get() = synchronized(reports) { reports.map { it.second } }

    init {
        server.createContext("/api/fenix-guardian/denuncias") { exchange ->
            handle(exchange) { body ->
                val report = gson.fromJson(body, GuardianReportRequest::class.java)
                val id = synchronized(reports) {
                    val id = reports.size + 1L
                    reports += id to report
                    id
                }
                GuardianReportResponse(ok = true, id = id, message = "Denuncia $id recibida por FÉNIX.")
            }
        }
        server.createContext("/api/fenix-guardian/reputacion") { exchange ->
            handle(exchange) { body ->
                val request = gson.fromJson(body, GuardianReputationRequest::class.java)
                val held = synchronized(reports) { reports.map { it.second } }.groupBy { it.package_name }
                val items = request.apps.mapNotNull { app ->
                    val appReports = held[app.package_name] ?: return@mapNotNull null
                    val latest = appReports.maxBy { it.detected_at_epoch_ms }
                    GuardianReputationItem(
                        package_name = app.package_name,
                        app_name = latest.app_name,
                        cert_sha256 = latest.cert_sha256,
                        status = "EN_OBSERVACION",
                        max_risk_score = appReports.maxOf { it.risk_score },
                        detections_count = appReports.count { it.action_taken != "USER_RECOGNIZED" },
                        uninstalls_count = appReports.count { it.action_taken == "UNINSTALLED" },
                        last_seen_epoch_ms = latest.detected_at_epoch_ms,
                        source = "FENIX_SERVER_STUB",
                    )
                }
                GuardianReputationResponse(ok = true, reputations = items, server_epoch_ms = System.currentTimeMillis())
            }
        }
    }

    fun start(): FenixServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, answer: (String) -> Any) {
        try {
            val (status, reply) = when {
                exchange.requestMethod != "POST" -> 405 to GuardianReportResponse(message = "Solo POST")
                exchange.requestHeaders.getFirst("X-Fenix-Guardian-Token") != token ->
                    401 to GuardianReportResponse(message = "Token no válido")
                else -> 200 to answer(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            }
            val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    companion object {
        /** The port of FENIX_GUARDIAN_BASE_URL, where the app looks for its server. */
        fun configuredPort(): Int = URI(BuildConfig.FENIX_GUARDIAN_BASE_URL).port
    }
}

/** Runs the stand-in alone, on the port of FENIX_GUARDIAN_BASE_URL, until the process is stopped. */
fun main() {
    val token = System.getProperty("FENIX_GUARDIAN_TOKEN") ?: System.getenv("FENIX_GUARDIAN_TOKEN") ?: BuildConfig.FENIX_GUARDIAN_TOKEN
    val port = FenixServerStub.configuredPort()
    FenixServerStub(token, port).start()
    println("Servidor FÉNIX de prueba en http://127.0.0.1:$port/ (Ctrl+C para detenerlo)")
    Thread.currentThread().join()
}
