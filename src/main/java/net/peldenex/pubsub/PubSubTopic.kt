package net.peldenex.pubsub

/**
 * Treated as a string container so this class just keeps the text.
 * This topic should be associated with messages of some kind so that the proper min-consumer structure is used.
 */
open class PubSubTopic @Throws(IllegalArgumentException::class) constructor(val id: String) {
    init {
        // Only the empty string is rejected. Whitespace-only ids are allowed.
        if (id.isEmpty()) {
            throw IllegalArgumentException("'id' must contain at least one character.")
        }
    }

    /**
     * Topics are equal by id alone, so topics of different subclasses that share an id reach the
     * same subscribers.
     */
    override fun equals(other: Any?): Boolean {
        return other is PubSubTopic && this.id == other.id
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    override fun toString(): String = buildString {
        append("<PubSubTopic")
        append(" id: '$id'")
        append(">")
    }
}
