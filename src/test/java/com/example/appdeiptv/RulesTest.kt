/*
 * Plain JVM tests, without Robolectric, of `XtreamConfig`'s channel URL rewriting and of
 * `ParentalRules`' group check.
 */
package com.example.appdeiptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test
    fun channelUrlsFollowTheSelectedServer() {
        val path = "/live/demo/demo123/101.ts"
        XtreamConfig.useInternalServer()
        // `resolveChannelUrl` swaps a known server prefix for the selected one in both directions.
        // A URL on any other host comes back unchanged.
        assertEquals(XtreamConfig.INTERNAL_URL + path, XtreamConfig.resolveChannelUrl(XtreamConfig.EXTERNAL_URL + path))
        XtreamConfig.useExternalServer()
        assertEquals(XtreamConfig.EXTERNAL_URL + path, XtreamConfig.resolveChannelUrl(XtreamConfig.INTERNAL_URL + path))
        assertEquals("http://otro.example/canal.ts", XtreamConfig.resolveChannelUrl("http://otro.example/canal.ts"))
    }

    @Test
    fun adultGroupsAreToldByNameInAnyCase() {
        assertTrue(ParentalRules.isAdultGroup("adultos"))
        assertTrue(ParentalRules.isAdultGroup("Cine XXX"))
        assertTrue(ParentalRules.isAdultGroup("+18"))
        assertFalse(ParentalRules.isAdultGroup("NOTICIAS"))
        // The third argument is the channel's group, since the result follows it. The channel
        // check therefore comes down to the group check.
        assertTrue(ParentalRules.isAdultChannel(Channel("Canal", "http://x/1.ts", "ADULTOS", "")))
        assertFalse(ParentalRules.isAdultChannel(Channel("Canal", "http://x/1.ts", "DEPORTES", "")))
    }
}
