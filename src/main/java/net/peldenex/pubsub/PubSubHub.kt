package net.peldenex.pubsub

import java.util.ArrayList
import java.util.HashMap

/**
 * A deliverer of [PubSubMessage]s to [PubSubSubscriber]s. The hub can be used as a singleton via [PubSubHub.mainHub]
 * or instantiated for specific requirements. The routing of specific messages to specific sets of subscribers can be
 * very targeted and complex while still keeping the development very simple.
 */
class PubSubHub(val hubId: String, messageSendingMonitor: PubSubMessageSendingMonitor? = null) {
    /**
     * Shortcuts that all forward to mainHub. Other hubs must be called through their own instance.
     */
    companion object {
        /**
          * The default hub for standard use. The id of this hub is "b1012612-0825-4eb2-aa3d-b8d6b227a96c".
         */
        val mainHub = PubSubHub("b1012612-0825-4eb2-aa3d-b8d6b227a96c")

        /**
         * Adds the provided subscriber to list of subscribers for the topics provided by the subscriber's
         * [PubSubSubscriber.topicsOfInterest].
         */
        fun add(subscriber: PubSubSubscriber) =
                add(subscriber, subscriber.topicsOfInterest)

        /**
         * Adds the provided subscriber to list of subscribers for the provided topic.
         */
        fun add(subscriber: PubSubSubscriber, toTopic: PubSubTopic) = mainHub.add(subscriber, toTopic)

        /**
         * Adds the provided subscriber to list of subscribers for the provided topics.
         */
        fun add(subscriber: PubSubSubscriber, toTopics: Set<PubSubTopic>) = mainHub.add(subscriber, toTopics)

        /**
         * Removes the provided subscriber from lists of subscribers for all topics that it is subscribed for.
         */
        fun remove(subscriber: PubSubSubscriber) = mainHub.remove(subscriber)

        /**
         * Defines a [PubSubMessageSendingMonitor] for the main hub.
         */
        fun addMessageSendingMonitor(messageSendingMonitor: PubSubMessageSendingMonitor) {
            // Replaces any existing monitor, because a hub holds only one monitor.
            mainHub.setMessageSendingMonitor(messageSendingMonitor)
        }

        /**
         * Removes the provided subscriber from the provided topic.
         */
        fun remove(subscriber: PubSubSubscriber, fromTopic: PubSubTopic) = mainHub.remove(subscriber, fromTopic)

        /**
         * Removes the provided subscriber from the provided topics.
         */
        fun remove(subscriber: PubSubSubscriber, fromTopics: Set<PubSubTopic>) = mainHub.remove(subscriber, fromTopics)

        /**
         * Removes all subscribers for all topics.
         */
        fun removeAllSubscriptions() = mainHub.removeAllSubscriptions()

        /**
         * Removes any configured [PubSubMessageSendingMonitor] from the main hub.
         */
        fun removeMessageSendingMonitor() = mainHub.removeMessageSendingMonitor()

        /**
         * Creates and sends a basic message (no extra info) for the provided topic.
         */
        fun sendBasicMessage(forTopic: PubSubTopic) = mainHub.sendBasicMessage(forTopic)

        /**
         * Sends the provided [PubSubMessage]. If the sending monitor is provided then the [PubSubMessageSendingMonitor.didSend]
         * function will be called. If an error occurs while sending then [PubSubMessageSendingMonitor.didFailToSend]
         * will be called and `false` is returned.
         */
        fun send(message: PubSubMessage) = mainHub.send(message)

        /**
         * Gets a copy of the topic to subscriber map.
         */
        fun getTopicToSubscribersMap(): Map<PubSubTopic, List<PubSubSubscriber>> = mainHub.getTopicToSubscribersMap()

        /**
         * Printing the companion prints the main hub.
         */
        override fun toString(): String = mainHub.toString()
    }

    private val topicToSubscribersMap = HashMap<PubSubTopic, ArrayList<PubSubSubscriber>>()

    private var messageSendingMonitor: PubSubMessageSendingMonitor? = messageSendingMonitor

    @Synchronized fun setMessageSendingMonitor(messageSendingMonitor: PubSubMessageSendingMonitor) {
        this.messageSendingMonitor = messageSendingMonitor
    }

    @Synchronized fun getMessageSendingMonitor(): PubSubMessageSendingMonitor? = messageSendingMonitor

    /**
     * Adds the provided subscriber to list of subscribers for the topics provided by the subscriber's
     * [PubSubSubscriber.topicsOfInterest].
     */
    @Synchronized fun add(subscriber: PubSubSubscriber) =
            add(subscriber, subscriber.topicsOfInterest)

    /**
     * Adds the provided subscriber to list of subscribers for the provided topic.
     */
    @Synchronized fun add(subscriber: PubSubSubscriber, toTopic: PubSubTopic) {
        // A new list is only stored in the map once a subscriber is added, so no topic ever maps
        // to an empty list.
        val list = topicToSubscribersMap.getOrDefault(toTopic, ArrayList())

        // Duplicates are found with the subscriber's equals, so an equal subscriber is kept only
        // once per topic.
        val isAlreadySubscribed = list.contains(subscriber)
        if (isAlreadySubscribed) {
            return
        }

        list.add(subscriber)
        topicToSubscribersMap[toTopic] = list
    }

    /**
     * Adds the provided subscriber to list of subscribers for the provided topics.
     */
    @Synchronized fun add(subscriber: PubSubSubscriber, toTopics: Set<PubSubTopic>) {
        for (toTopic in toTopics) {
            add(subscriber, toTopic)
        }
    }

    /**
     * Removes the provided subscriber from lists of subscribers for all topics that it is subscribed for.
     */
    @Synchronized fun remove(subscriber: PubSubSubscriber) {
        // The keys are copied first because removing the last subscriber of a topic removes that
        // key from the map during the loop.
        topicToSubscribersMap.keys.toList().forEach { remove(subscriber, it) }
    }

    /**
     * Removes the provided subscriber from the provided topic.
     */
    @Synchronized fun remove(subscriber: PubSubSubscriber, fromTopic: PubSubTopic) {
        val list = topicToSubscribersMap[fromTopic] ?: return

        val isSubscribed = list.contains(subscriber)
        if (!isSubscribed) {
            return
        }

        //Remove the subscriber from the list
        list.remove(subscriber)

        //Remove the topic from the map if there are no subscribers
        if (list.isEmpty()) {
            // Dropping empty topics keeps send's null check the only "no subscribers" case.
            topicToSubscribersMap.remove(fromTopic)
        }
    }

    /**
     * Removes the provided subscriber from the provided topics.
     */
    @Synchronized fun remove(subscriber: PubSubSubscriber, fromTopics: Set<PubSubTopic>) {
        for (topic in fromTopics) {
            remove(subscriber, topic)
        }
    }

    /**
     * Removes all subscribers for all topics.
     */
    @Synchronized fun removeAllSubscriptions() { topicToSubscribersMap.clear() }

    /**
     * Removes any configured [PubSubMessageSendingMonitor] from this hub.
     */
    @Synchronized fun removeMessageSendingMonitor() { this.messageSendingMonitor = null }

    /**
     * Creates and sends a basic message (no extra info) for the provided topic.
     */
    fun sendBasicMessage(forTopic: PubSubTopic): Boolean = send(PubSubBaseMessage(forTopic))

    /**
     * Sends the provided [PubSubMessage]. If the sending monitor is provided then the [PubSubMessageSendingMonitor.didSend]
     * function will be called. If an error occurs while sending then [PubSubMessageSendingMonitor.didFailToSend]
     * will be called and `false` is returned.
     */
    @Synchronized fun send(message: PubSubMessage): Boolean {
        val topic = message.topic
        val subscribers = topicToSubscribersMap[topic]
        // Having no subscribers still counts as success. The monitor gets a null subscriber, and
        // anything it throws is ignored.
        if (subscribers == null) {
            //No subscriber for the message topic
            try {
                messageSendingMonitor?.didFailToSend(message, null)
            } catch (e: Exception) {}
            return true
        }

        var success = true

        // The list is copied because delivery can reenter this synchronized hub on the same
        // thread. A subscriber that subscribes or unsubscribes during delivery would otherwise
        // change the list being looped over.
        for (subscriber in subscribers.toList()) {
            try {
                // Seconds as a Double, so a delivery that takes 250 ms is reported as 0.25. The
                // time is only reported when delivery succeeds.
                val monitorStartTime = System.currentTimeMillis() / 1000.0
                if (!subscriber.didReceive(message)) {
                    // An exception thrown by the monitor here or in didSend is caught below. The
                    // monitor is then called again with that exception, and the send counts as
                    // failed.
                    this.messageSendingMonitor?.didFailToSend(message, subscriber)
                    success = false
                } else {
                    val monitorEndTime = System.currentTimeMillis() / 1000.0
                    val elapsedDuration = monitorEndTime - monitorStartTime
                    this.messageSendingMonitor?.didSend(message, subscriber, elapsedDuration)
                }
            } catch (ex: Exception) {
                // One failing subscriber does not stop delivery to the rest. The result is false
                // if any of them failed.
                success = false
                try {
                    this.messageSendingMonitor?.didFailToSend(message, subscriber, ex)
                } catch (e: Exception) {}
            }
        }

        return success
    }

    /**
     * Gets a copy of the topic to subscriber map.
     */
    @Synchronized fun getTopicToSubscribersMap(): Map<PubSubTopic, List<PubSubSubscriber>> =
            HashMap(topicToSubscribersMap.mapValues { it.value.toList() })

    override fun toString(): String = buildString {
        append("<PubSubHub")
        append(" id: '$hubId'")

        // Works on a snapshot taken under the hub's lock.
        val map = getTopicToSubscribersMap()
        val topics = map.keys.size
        append("  topics: $topics")
        // Subscribers are counted once each. One subscriber on three topics adds 1, not 3.
        append("  subscribers: ${map.values.flatten().toSet().size}")

        append(">")
    }
}
