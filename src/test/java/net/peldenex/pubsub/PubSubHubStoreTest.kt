/*
 * Tests the per-id hub registry. The same id must give back the same hub. No id, or the main hub's
 * own id, must give the main hub. After remove or removeAll, the next lookup must build a fresh
 * hub.
 */
package net.peldenex.pubsub

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class PubSubHubStoreTest {
    /**
     * Empties the store after each test so that hubs made here do not carry over into other tests.
     */
    @AfterTest fun emptyTheStore() = PubSubHubStore.removeAll()

    @Test fun theStoreKeepsOneHubPerIdAndServesTheMainHubForNullOrItsId() {
        val hub = PubSubHubStore.getPubSubHub("jobs")
        assertSame(hub, PubSubHubStore.getPubSubHub("jobs"))
        assertNotSame(hub, PubSubHubStore.getPubSubHub("mail"))
        assertSame(PubSubHub.mainHub, PubSubHubStore.getPubSubHub())
        assertSame(PubSubHub.mainHub, PubSubHubStore.getPubSubHub(PubSubHub.mainHub.hubId))

        PubSubHubStore.remove("jobs")
        val newHub = PubSubHubStore.getPubSubHub("jobs")
        assertNotSame(hub, newHub)
        val mail = PubSubHubStore.getPubSubHub("mail")
        PubSubHubStore.removeAll()
        assertNotSame(newHub, PubSubHubStore.getPubSubHub("jobs"))
        assertNotSame(mail, PubSubHubStore.getPubSubHub("mail"))
    }
}
