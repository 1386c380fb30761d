/*
 * Tests the hub's subscription bookkeeping, delivery and monitoring, both on a private hub and on
 * the shared main hub through the companion functions. RecordingSubscriber and RecordingMonitor
 * keep what the hub hands them, so each test can compare deliveries and reports as plain lists.
 * Because the main hub is shared, its subscriptions and monitor are cleared after each test.
 */
package net.peldenex.pubsub

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * A subscriber that keeps what it receives and answers with [answer].
 */
class RecordingSubscriber(
    override val topicsOfInterest: Set<PubSubTopic> = emptySet(),
    private val answer: (PubSubMessage) -> Boolean = { true }
) : PubSubSubscriber {
    val received = mutableListOf<PubSubMessage>()

    override fun didReceive(message: PubSubMessage): Boolean {
        received.add(message)
        return answer(message)
    }

    override fun setUpSubscriptions() {}
}

/**
 * A monitor that keeps each report as a line.
 */
class RecordingMonitor : PubSubMessageSendingMonitor {
    val reports = mutableListOf<String>()
    /**
     * Starts at -1 so that a missing timing stands out; it holds the duration of the last reported
     * delivery.
     */
    var seconds = -1.0

    override fun didSend(message: PubSubMessage, toSubscriber: PubSubSubscriber, inSeconds: Double) {
        seconds = inSeconds
        reports.add("sent ${message.topic.id}")
    }

    override fun didFailToSend(message: PubSubMessage, toSubscriber: PubSubSubscriber?, dueToException: Exception?) {
        // Reports in the form 'failed <topic> <whether a subscriber was named> <exception message
        // or null>', which is the form the tests match against.
        reports.add("failed ${message.topic.id} ${toSubscriber != null} ${dueToException?.message}")
    }
}

class PubSubHubTest {
    private val a = PubSubTopic("a")
    private val b = PubSubTopic("b")
    private val hub = PubSubHub("h1")

    @AfterTest fun leaveMainHubEmpty() {
        PubSubHub.removeAllSubscriptions()
        PubSubHub.removeMessageSendingMonitor()
    }

    @Test fun addSubscribesByTopicsOfInterestOneTopicOrASetAndTwiceIsOnce() {
        val s = RecordingSubscriber(setOf(a))
        hub.add(s)
        hub.add(s, b)
        hub.add(s, setOf(a, b))
        // The subscriber is added three times to overlapping topics, yet each topic ends with one
        // entry, so adding is idempotent per topic.
        assertEquals(mapOf(a to listOf<PubSubSubscriber>(s), b to listOf(s)), hub.getTopicToSubscribersMap())

        PubSubHub.add(s)
        PubSubHub.add(s, b)
        assertEquals(mapOf(a to listOf<PubSubSubscriber>(s), b to listOf(s)), PubSubHub.getTopicToSubscribersMap())
    }

    @Test fun removeTakesASubscriberOffOneTopicASetOrAll() {
        val c = PubSubTopic("c")
        val s = RecordingSubscriber(setOf(a, b, c))
        val other = RecordingSubscriber()
        hub.add(s)
        hub.add(other, c)
        // Only a is dropped. Because a had no other subscriber, it leaves the map entirely.
        hub.remove(s, a)
        assertEquals(setOf(b, c), hub.getTopicToSubscribersMap().keys)
        hub.remove(s, setOf(b))
        assertEquals(mapOf(c to listOf<PubSubSubscriber>(s, other)), hub.getTopicToSubscribersMap())
        // A subscription outside topicsOfInterest must also go when remove is called with no
        // topic.
        hub.add(s, PubSubTopic("outsideTopicsOfInterest"))
        hub.remove(s)
        assertEquals(mapOf(c to listOf<PubSubSubscriber>(other)), hub.getTopicToSubscribersMap())
        hub.removeAllSubscriptions()
        assertTrue(hub.getTopicToSubscribersMap().isEmpty())
    }

    @Test fun sendDeliversToEverySubscriberOfTheTopicAndNoOther() {
        val s1 = RecordingSubscriber()
        val s2 = RecordingSubscriber()
        val onB = RecordingSubscriber()
        hub.add(s1, a)
        hub.add(s2, a)
        hub.add(onB, b)

        val message = PubSubBaseMessage(a)
        assertTrue(hub.send(message))
        assertTrue(hub.sendBasicMessage(a))
        assertTrue(message.sendVia(hub))
        // The middle entry is the message that sendBasicMessage built, so it is taken from the
        // list itself and only its topic is checked.
        assertEquals(listOf<PubSubMessage>(message, s1.received[1], message), s1.received)
        assertEquals(a, s1.received[1].topic)
        assertEquals(s1.received, s2.received)
        assertTrue(onB.received.isEmpty())

        val onBB = RecordingSubscriber()
        hub.add(onBB, PubSubTopic("BB"))
        hub.sendBasicMessage(PubSubTopic("Aa"))
        assertTrue(onBB.received.isEmpty(), "'Aa' and 'BB' share a hash code but are other topics")

        val c = PubSubTopic("c")
        val after = RecordingSubscriber()
        lateinit var leaving: PubSubSubscriber
        // Declared lateinit so that the lambda can refer to its own subscriber; during delivery it
        // unsubscribes itself and subscribes a new one to c.
        leaving = RecordingSubscriber { hub.remove(leaving, c); hub.add(RecordingSubscriber(), c); true }
        hub.add(leaving, c)
        hub.add(after, c)
        assertTrue(hub.sendBasicMessage(c), "a subscriber may leave and add another while it receives")
        // 'after' still gets the message exactly once, even though c's subscriber list changed
        // during the send.
        assertEquals(1, after.received.size)

        PubSubHub.add(onB, b)
        assertTrue(PubSubBaseMessage(b).sendViaMainHub())
        assertTrue(PubSubHub.sendBasicMessage(b))
        assertEquals(2, onB.received.size)
    }

    @Test fun monitorHearsOfEachDeliveryWithTheSecondsTakenUntilRemoved() {
        val monitor = RecordingMonitor()
        hub.setMessageSendingMonitor(monitor)
        assertSame(monitor, hub.getMessageSendingMonitor())
        // The 20 ms sleep makes the reported duration measurable, and the assertion below accepts
        // 0.015 to 5 seconds.
        hub.add(RecordingSubscriber { Thread.sleep(20); true }, a)

        assertTrue(hub.sendBasicMessage(a))
        assertEquals(listOf("sent a"), monitor.reports)
        assertTrue(monitor.seconds in 0.015..5.0, "seconds: ${monitor.seconds}")

        hub.removeMessageSendingMonitor()
        assertNull(hub.getMessageSendingMonitor())
        hub.sendBasicMessage(a)
        assertEquals(1, monitor.reports.size)

        PubSubHub.addMessageSendingMonitor(monitor)
        PubSubHub.send(PubSubBaseMessage(b))
        // Nothing listens to b on the main hub, so the monitor hears of a failure with no
        // subscriber and no exception.
        assertEquals("failed b false null", monitor.reports.last())
    }

    @Test fun sendIsFalseWhenASubscriberRefusesOrThrowsAndTheMonitorHearsOfEach() {
        val monitor = RecordingMonitor()
        val hub = PubSubHub("h2", monitor)
        val refusing = RecordingSubscriber { false }
        val throwing = RecordingSubscriber { throw IllegalStateException("boom") }
        val taking = RecordingSubscriber()
        hub.add(refusing, a)
        hub.add(taking, a)
        assertFalse(hub.sendBasicMessage(a))
        hub.remove(refusing)
        hub.add(throwing, a)
        assertFalse(hub.sendBasicMessage(a))
        // The first send reports refusing then taking, and the second reports taking then
        // throwing. So delivery follows subscription order and carries on past a failing
        // subscriber, while send still returns false.
        assertEquals(listOf("failed a true null", "sent a", "sent a", "failed a true boom"), monitor.reports)
        assertEquals(2, taking.received.size)
    }

    @Test fun inspectGivesACopyOfTheMapAndCountsInToString() {
        val s1 = RecordingSubscriber()
        hub.add(s1, a)
        val map = hub.getTopicToSubscribersMap()
        hub.add(s1, b)
        hub.add(RecordingSubscriber(), setOf(b, PubSubTopic("c")))
        assertEquals(setOf(a), map.keys)
        // There are 3 topics (a, b, c) and 2 distinct subscribers, although each of the two sits
        // on two topics.
        assertEquals("<PubSubHub id: 'h1'  topics: 3  subscribers: 2>", hub.toString())
        hub.add(RecordingSubscriber(), a)
        // The map taken earlier keeps its old keys and lists, so getTopicToSubscribersMap returns
        // a copy down to the lists.
        assertEquals(listOf<PubSubSubscriber>(s1), map[a])
    }
}
