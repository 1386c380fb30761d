package net.peldenex.pubsub

/**
 * A basic interface for all subscribers. Subscribers should implement this interface to indicate potential interest in
 * receiving one or more [PubSubMessage]s. A PubSubSubscriber can indicate interest in zero or more [PubSubTopic]s
 * via [topicsOfInterest]. Calling [PubSubHub.add] with an instance of the [PubSubSubscriber] implementing class will
 * register for the topics returned by the function. This does not stop the subscriber from being registered for other
 * topics though.
 *
 * An example of an implementing class:
 *
 * ```
 * class ExampleSubscriber: PubSubSubscriber {
 *     //Use the add function to provide topics later in
 *     private val internalTopicsOfInterest = mutableSetOf<PubSubTopic>()
 *     override val topicsOfInterest = internalTopicsOfInterest
 *
 *     init {
 *         internalTopicsOfInterest.add(JobStatusTopic)
 *         PubSubHub.add(this)
 *     }
 *
 *     override fun didReceive(message: PubSubMessage): Boolean {
 *         when (message.topic) {
 *         JobStatusTopic.Failed -> {
 *             (message as? JobStatusMessage)?.let {
 *                 println("Job Failed: ${it.job.id}")
 *             }
 *         }
 *         JobStatusTopic.Complete -> {
 *             (message as? JobStatusMessage)?.let {
 *                 println("Job Complete: ${it.job.id}")
 *             }
 *         }
 *     }
 *     return true
 * }
 * ```
 */
interface PubSubSubscriber {
    /**
     * The topics for which the subscriber wants to receive messages.
     */
    val topicsOfInterest: Set<PubSubTopic>

    /**
    * This method is called by the currently active [PubSubHub] when a [PubSubMessage] has been "sent" for the
     * [PubSubMessage.topic].
     *
     * The implementer can assume that the message is destined for the implementer. Filtering can still be done here
     * based on [PubSubMessage.extraInfo] if desired.
     */
    fun didReceive(message: PubSubMessage): Boolean

    /**
    * A function provided as a standard should subscriptions always need to be set up for this instance.
     */
    fun setUpSubscriptions()
}
