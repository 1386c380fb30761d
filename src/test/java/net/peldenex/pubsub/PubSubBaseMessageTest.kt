/*
 * Tests the message and topic value types: a base message must keep its topic and on-behalf-of id,
 * a timestamp in seconds, and a snapshot of its extra info, and topics must compare by id alone.
 */
package net.peldenex.pubsub

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PubSubBaseMessageTest {
    @Test fun aBaseMessageKeepsItsTopicTimeStampOnBehalfOfIdAndACopyOfExtraInfo() {
        // Seconds as a Double, so the message's timestamp must fall between this reading and one
        // taken after construction.
        val before = System.currentTimeMillis() / 1000.0
        val extraInfo = mutableMapOf<String, Any>("reason" to "disk full")
        val message = PubSubBaseMessage(PubSubTopic("job"), "job-42", extraInfo)
        // This key is added after construction, so it must not show up in the message's extraInfo.
        extraInfo["later"] = 1

        assertEquals(PubSubTopic("job"), message.topic)
        assertTrue(message.timestamp in before..System.currentTimeMillis() / 1000.0)
        assertEquals("job-42", message.onBehalfOfId)
        assertEquals(mapOf<String, Any>("reason" to "disk full"), message.extraInfo)
        assertNull(PubSubBaseMessage(PubSubTopic("job")).onBehalfOfId)
    }

    @Test fun topicsAreEqualByIdAndAnEmptyIdIsRefused() {
        assertFailsWith<IllegalArgumentException> { PubSubTopic("") }
        assertEquals(PubSubTopic("a"), object : PubSubTopic("a") {})
        assertNotEquals(PubSubTopic("a"), PubSubTopic("b"))
    }
}
