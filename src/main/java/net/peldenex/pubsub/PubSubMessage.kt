package net.peldenex.pubsub

import java.util.TreeMap

/**
 * All messages must implement this interface as this is what is expected by [PubSubSubscriber.didReceive].
 */
interface PubSubMessage {
    /**
    * The time stamp for the message. This should be populated automatically if the message is extending [PubSubBaseMessage], but can
     * also be explicitly set if needed.
     */
    val timestamp: Double

    /**
    * All messages **must** have a topic.
     */
    val topic: PubSubTopic

    /**
     * A message may be sent in response to another message. This property may contain the unique identifier for that
     * "other" message.
     */
    val onBehalfOfId: String?

    /**
     * Additional information for the message. There may be none or several key/value pairs. The value may potentially be
     * a complex object.
     */
    val extraInfo: TreeMap<String, Any>
}
