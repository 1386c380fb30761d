package net.peldenex.pubsub

/**
 * A callback for monitoring when [PubSubMessage]s are sent by a hub.
 */
interface PubSubMessageSendingMonitor {
    /**
     * Called when the [PubSubMessage] has successfully been received by the [toSubscriber] indicated.
     */
    fun didSend(message: PubSubMessage, toSubscriber: PubSubSubscriber, inSeconds: Double)

    /**
     * Called when an error occurs. The [toSubscriber] may be `null` indicating that the message wasn't sent to
     * any subscribers.
     */
    fun didFailToSend(message: PubSubMessage, toSubscriber: PubSubSubscriber?, dueToException: Exception? = null)
}
