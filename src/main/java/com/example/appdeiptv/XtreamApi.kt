/*
 * Calls an Xtream-style player API over HTTP GET against whatever XtreamConfig.SERVER_URL holds at
 * call time. Each public function builds a player_api.php URL with URL-encoded credentials and
 * passes it to request, which runs on the IO dispatcher and returns the body text. login turns the
 * user_info JSON, and every exception it catches, into an XtreamLoginResult instead of throwing,
 * and decides whether the saved session should be cleared. getLiveCategories and getLiveChannels
 * let errors propagate, and getLiveChannels needs the category list fetched first to turn category
 * ids into group names.
 */
package com.example.appdeiptv

import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object XtreamApi {

    /**
     * Form encoding turns a space into '+' and '&' into %26, so a username like "a&b" cannot split
     * the query string.
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Connect and read timeouts of 10 s and 15 s surface as SocketTimeoutException, which login
     * maps to its own message.
     */
    private suspend fun request(urlString: String): String = withContext(Dispatchers.IO) {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "MiTV-Android")

            val responseCode = connection.responseCode

            // login's generic catch depends on this message format: a 403 gives "Servidor
            // respondió HTTP 403", which matches contains("HTTP 403").
            if (responseCode !in 200..299) {
                throw Exception("Servidor respondió HTTP $responseCode")
            }

            connection.inputStream.bufferedReader().use { reader ->
                reader.readText()
            }
        } finally {
            // Runs even when the status check above throws, so the connection is released on every
            // path.
            connection.disconnect()
        }
    }

    suspend fun login(
        username: String,
        password: String
    ): XtreamLoginResult {
        return try {
            val loginUrl = XtreamConfig.SERVER_URL +
                    "/player_api.php?username=" +
                    encode(username) +
                    "&password=" +
                    encode(password)

            val json = JSONObject(request(loginUrl))
            // A body without a user_info object is read as an unrecognised account.
            val userInfo = json.optJSONObject("user_info")

            if (userInfo == null) {
                return XtreamLoginResult(
                    success = false,
                    message = "Usuario o contraseña incorrectos",
                    shouldClearSession = true
                )
            }

            val auth = userInfo.optInt("auth", 0)
            val status = userInfo.optString("status", "")

            // Both conditions must hold: auth exactly 1 and status "Active" in any letter case.
            // Because auth is tested first, bad credentials take precedence over the status. For
            // example, auth=1 with status "expired" gives "La cuenta está vencida".
            if (auth != 1 || !status.equals("Active", ignoreCase = true)) {
                val message = when {
                    auth != 1 -> "Usuario o contraseña incorrectos"
                    status.equals("Expired", ignoreCase = true) -> "La cuenta está vencida"
                    status.equals("Banned", ignoreCase = true) -> "La cuenta está bloqueada"
                    status.equals("Disabled", ignoreCase = true) -> "La cuenta está deshabilitada"
                    else -> "La cuenta no está activa"
                }

                return XtreamLoginResult(
                    success = false,
                    message = message,
                    shouldClearSession = true
                )
            }

            XtreamLoginResult(
                success = true,
                message = "Cuenta activa",
                shouldClearSession = false
            )

        } catch (_: FileNotFoundException) {
            XtreamLoginResult(
                success = false,
                message = "Usuario o contraseña incorrectos",
                shouldClearSession = true
            )
        } catch (_: SocketTimeoutException) {
            // Timeouts and unknown hosts are network problems rather than rejections, so the
            // session is kept.
            XtreamLoginResult(
                success = false,
                message = "El servidor tardó demasiado en responder",
                shouldClearSession = false
            )
        } catch (_: UnknownHostException) {
            XtreamLoginResult(
                success = false,
                message = "No hay conexión con el servidor",
                shouldClearSession = false
            )
        } catch (e: Exception) {
            // A null message becomes "", so the checks below still run.
            val mensaje = e.message ?: ""

            // These HTTP codes from the server mean the credentials were rejected
            val esErrorDeCredenciales =
                mensaje.contains("HTTP 401", ignoreCase = true) ||
                        mensaje.contains("HTTP 403", ignoreCase = true) ||
                        mensaje.contains("HTTP 404", ignoreCase = true)

            // 401, 403 and 404 are handled like wrong credentials and clear the session. Any other
            // failure, such as an HTTP 500 or a JSON parse error, shows its own message and keeps
            // the session.
            if (esErrorDeCredenciales) {
                XtreamLoginResult(
                    success = false,
                    message = "Usuario o contraseña incorrectos",
                    shouldClearSession = true
                )
            } else {
                XtreamLoginResult(
                    success = false,
                    message = mensaje.ifBlank { "Error de conexión" },
                    shouldClearSession = false
                )
            }
        }
    }

    /**
     * Has no catch, so network, HTTP and JSON errors reach the caller. The body must be a
     * top-level JSON array. optString gives "" for a missing key.
     */
    suspend fun getLiveCategories(
        username: String,
        password: String
    ): List<XtreamCategory> {
        val url = XtreamConfig.SERVER_URL +
                "/player_api.php?username=" +
                encode(username) +
                "&password=" +
                encode(password) +
                "&action=get_live_categories"

        val array = JSONArray(request(url))
        val categories = mutableListOf<XtreamCategory>()

        for (i in 0 until array.length()) {
            val category = array.getJSONObject(i)

            categories.add(
                XtreamCategory(
                    id = category.optString("category_id"),
                    name = category.optString("category_name")
                )
            )
        }

        return categories
    }

    suspend fun getLiveChannels(
        username: String,
        password: String,
        categories: List<XtreamCategory>
    ): List<Channel> {
        val url = XtreamConfig.SERVER_URL +
                "/player_api.php?username=" +
                encode(username) +
                "&password=" +
                encode(password) +
                "&action=get_live_streams"

        val array = JSONArray(request(url))

        // If an id appears twice, the later category's name wins.
        val categoryNames = categories.associate {
            it.id to it.name
        }

        val channels = mutableListOf<Channel>()

        for (i in 0 until array.length()) {
            val stream = array.getJSONObject(i)

            // optString also converts a numeric value, so 42 becomes "42".
            val streamId = stream.optString("stream_id")
            val categoryId = stream.optString("category_id")
            val name = stream.optString("name")
            val logo = stream.optString("stream_icon")

            // Entries without an id or a name are dropped. A blank or unknown category id falls
            // back to "SIN CATEGORÍA".
            if (streamId.isBlank() || name.isBlank()) continue

            // For example, stream_id 42 gives SERVER_URL/live/<user>/<pass>/42.ts. The id itself
            // is not encoded.
            val streamUrl = XtreamConfig.SERVER_URL +
                    "/live/" +
                    encode(username) +
                    "/" +
                    encode(password) +
                    "/$streamId.ts"

            channels.add(
                Channel(
                    name = name,
                    url = streamUrl,
                    group = categoryNames[categoryId] ?: "SIN CATEGORÍA",
                    logo = logo
                )
            )
        }

        return channels
    }
}
