/*
 * Probes the internal server once and points `XtreamConfig` at it or at the external one. The
 * probe blocks on the network, so it runs on the IO dispatcher.
 */
package com.example.appdeiptv

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServerSelector {

    // The internal server is used when it answers a short request; otherwise the external one.
    suspend fun selectBestServer() = withContext(Dispatchers.IO) {
        if (answers(XtreamConfig.INTERNAL_URL)) {
            XtreamConfig.useInternalServer()
        } else {
            XtreamConfig.useExternalServer()
        }
    }

    private fun answers(serverUrl: String): Boolean {
        return try {
            val connection = URL("$serverUrl/player_api.php").openConnection() as HttpURLConnection
            try {
                // With 1.5 s each for connect and for read, an absent internal server delays the
                // fallback by at most about 3 s.
                connection.connectTimeout = 1500
                connection.readTimeout = 1500
                // Any HTTP status counts as an answer, even an error code. Only a failed
                // connection, a timeout or another exception gives false.
                connection.responseCode > 0
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            false
        }
    }
}
