/*
 * Builds a timestamped message for a topic, with an optional reply id and a sorted copy of extra
 * info, and hands itself to a hub for delivery.
 */
package net.peldenex.pubsub

import java.util.TreeMap

open class PubSubBaseMessage(topic: PubSubTopic, onBehalfOfId: String? = null, extraInfo: Map<String, Any>? = null) : PubSubMessage {
    /**
     * Milliseconds over 1000.0 give fractional seconds, so 1500 ms becomes 1.5.
     */
    override val timestamp: Double = System.currentTimeMillis() / 1000.0
    override val topic: PubSubTopic = topic
    override val onBehalfOfId: String? = onBehalfOfId
    override val extraInfo = TreeMap<String, Any>()
    init {
        if (extraInfo != null && extraInfo.isNotEmpty()) {
            this.extraInfo.putAll(extraInfo)
        }
    }

    fun sendViaMainHub(): Boolean = this.sendVia(PubSubHub.mainHub)

    /**
     * Returns the hub's result, which is also true when the topic has no subscribers.
     */
    fun sendVia(hub: PubSubHub = PubSubHub.mainHub): Boolean = hub.send(this)

    override fun toString(): String = buildString {
        append("<PubSubBaseMessage")
        append(" topic: '${this@PubSubBaseMessage.topic.id}'")
        if (!this@PubSubBaseMessage.onBehalfOfId.isNullOrEmpty()) {
            append("  onBehalfOfId: '${this@PubSubBaseMessage.onBehalfOfId}'")
        }
        if (this@PubSubBaseMessage.extraInfo.isNotEmpty()) {
            append("  extraInfo: $extraInfo")
        }
        append(">")
    }
}
