/*
 * Holds the two server base URLs and which one is in use. useInternalServer and useExternalServer
 * switch SERVER_URL, which XtreamApi reads on every call. @Volatile makes a switch on one thread
 * visible to the others.
 */
package com.example.appdeiptv

object XtreamConfig {

    // Each address can be pointed elsewhere (at this machine, for runs and tests) by a system property
    val EXTERNAL_URL: String = System.getProperty("xtream.external.url", "http://203.0.113.10:25461")
    val INTERNAL_URL: String = System.getProperty("xtream.internal.url", "http://10.10.30.2:8888")

    @Volatile
    var SERVER_URL: String = EXTERNAL_URL
        private set

    fun useInternalServer() {
        SERVER_URL = INTERNAL_URL
    }

    fun useExternalServer() {
        SERVER_URL = EXTERNAL_URL
    }

    // Rewrites a channel URL from either known server so it points to the currently selected one
    fun resolveChannelUrl(originalUrl: String): String {
        return when {
            // The internal prefix is checked first. A URL from neither server comes back
            // unchanged.
            originalUrl.startsWith(INTERNAL_URL) -> {
                val path = originalUrl.removePrefix(INTERNAL_URL)
                SERVER_URL + path
            }

            originalUrl.startsWith(EXTERNAL_URL) -> {
                val path = originalUrl.removePrefix(EXTERNAL_URL)
                SERVER_URL + path
            }

            else -> originalUrl
        }
    }
}
